package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

/** Filtre la saisie pour ne conserver que des chiffres entiers. */
internal class MontantDialogAmountFilter(
    private val montant: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(saisie: String) {
        // Pasted or typed non-digits are dropped, so "12a3" becomes "123".
        montant.value = saisie.filter(Char::isDigit)
    }
}
