/*
 * Text-change handler that keeps only digit characters, so "1 500 F" is stored as "1500".
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

internal class MontantFilter(
    private val montant: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(s: String) {
        montant.value = s.filter { it.isDigit() }
    }

}
