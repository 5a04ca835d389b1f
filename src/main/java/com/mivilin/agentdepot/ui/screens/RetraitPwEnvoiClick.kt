/*
 * Validates the amount and number fields on click and, when they pass, sets charge and launches
 * RetraitPwEnvoi, which clears charge once envoyer finishes.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetraitPwEnvoiClick(
    private val scope: CoroutineScope,
    private val montant: MutableState<String>,
    private val numero: MutableState<String>,
    private val erreur: MutableState<String?>,
    private val charge: MutableState<Boolean>,
    private val envoyer: suspend (montant: Int, numero: String, mode: String) -> String?,
    private val onClose: () -> Unit,
    private val mode: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Empty text or digits beyond Int range give null, hence 0, which the next check rejects.
        val m = montant.value.toIntOrNull() ?: 0
        // Needs a positive amount and at least eight digits in the number, so "1234567" fails.
        if (m <= 0 || numero.value.length < 8) { erreur.value = "Remplis le montant et le numéro."; return }
        // The old error is cleared before launch so a stale message is not shown while waiting.
        charge.value = true; erreur.value = null
        scope.launch(
            block = RetraitPwEnvoi(
                envoyer = envoyer,
                m = m,
                onClose = onClose,
                numero = numero,
                mode = mode,
                charge = charge,
                erreur = erreur,
            )
        )
    }

}
