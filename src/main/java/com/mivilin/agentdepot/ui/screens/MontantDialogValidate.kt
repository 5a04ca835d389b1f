package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Valide le montant puis déclenche l'envoi de la demande.
 *
 * En cas de succès (`null`), la saisie est fermée via [onClose] ; sinon l'erreur est affichée. Le
 * chargement est relâché dans les deux cas.
 */
internal class MontantDialogValidate(
    private val scope: CoroutineScope,
    private val montant: MutableState<String>,
    private val erreur: MutableState<String?>,
    private val charge: MutableState<Boolean>,
    private val envoyer: suspend (Int) -> String?,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Empty or non-numeric text, and values outside the Int range, become 0 and are rejected
        // below like a zero amount.
        val value = montant.value.toIntOrNull() ?: 0
        if (value <= 0) {
            erreur.value = "Entre un montant."
            return
        }
        charge.value = true
        erreur.value = null
        scope.launch {
            val resultat = envoyer(value)
            // Loading is cleared before the branch, so it is released on both success and error.
            charge.value = false
            if (resultat == null) onClose() else erreur.value = resultat
        }
    }
}
