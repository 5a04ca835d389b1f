/*
 * Sends the report for one message. It clears the pending selection, then in a coroutine posts up
 * to 300 characters of text with the salon and sender ids. The outcome is written to infoState.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.chat.MsgLocal
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.SalonItem
import com.mivilin.agentdepot.data.model.SignalerRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class SalonSignalerSend(
    private val scope: CoroutineScope,
    private val signalerState: MutableState<MsgLocal?>,
    private val msg: MsgLocal,
    private val salon: SalonItem,
    private val infoState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the launch, so the selection is already gone while the request runs.
        signalerState.value = null
        scope.launch {
            try {
                val texte =
                    try {
                        // Takes the JSON texte field, or the raw json when that key is missing;
                        // malformed JSON falls back to the raw string below.
                        JSONObject(msg.json).optString("texte", msg.json)
                    } catch (e: Exception) {
                        msg.json
                    }.take(300)
                val r =
                    RetrofitClient.api.chatSignaler(
                        SignalerRequest(
                            salon.id,
                            msg.expId,
                            texte,
                        ),
                    )
                // Any HTTP response gives thanks or refusal; thrown errors reach the outer catch.
                infoState.value = if (r.isSuccessful) "Message signalé. Merci." else "Signalement impossible."
            } catch (e: Exception) {
                infoState.value = "Connexion impossible."
            }
        }
    }
}
