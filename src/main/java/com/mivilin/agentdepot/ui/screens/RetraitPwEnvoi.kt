/*
 * Suspend block that sends the amount, number and mode through envoyer, then ends the loading
 * state.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RetraitPwEnvoi(
    private val envoyer: suspend (montant: Int, numero: String, mode: String) -> String?,
    private val m: Int,
    private val onClose: () -> Unit,
    private val numero: MutableState<String>,
    private val mode: MutableState<String>,
    private val charge: MutableState<Boolean>,
    private val erreur: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val e = envoyer(m, numero.value, mode.value)
        // Cleared before branching, so the button leaves its waiting state on both outcomes.
        charge.value = false
        // A null result counts as success and closes; any returned text is shown as the error.
        if (e == null) onClose() else erreur.value = e
    }

}
