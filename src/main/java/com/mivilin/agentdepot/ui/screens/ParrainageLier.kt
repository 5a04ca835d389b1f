/*
 * Suspend block that sends the typed code to the server's link endpoint and reports the outcome
 * through info. On success it reloads the view through charger; any thrown exception shows a
 * connection message instead.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.LierRequest
import com.mivilin.agentdepot.data.model.ParrainageVue

import kotlinx.coroutines.CoroutineScope

internal class ParrainageLier(
    private val codeSaisi: MutableState<String>,
    private val info: MutableState<String?>,
    private val vue: MutableState<ParrainageVue?>,
    private val erreur: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val r = RetrofitClient.api.parrainageLier(LierRequest(codeSaisi.value))
            // A non-success response shows erreurApi's message when it yields one, else a fixed
            // refusal text.
            if (r.isSuccessful) {
                // Success clears the typed code, then calls charger with vue and erreur.
                info.value = "Code enregistré ✅"; codeSaisi.value = ""; charger(vue, erreur)
            } else info.value = erreurApi(r)?.message ?: "Code refusé."
        } catch (e: Exception) { info.value = "Connexion impossible." }
    }

}
