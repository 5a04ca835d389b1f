/*
 * Renders the confirming "Oui, annuler" button, which cancels deposit d through the API. A click
 * closes the confirmation and sets annulation to true, then starts a coroutine on scope that calls
 * annulerDepot with d.id. On success, the session's current deposit is cleared and recommencer
 * runs; otherwise message gets an error text.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.DepositStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BoutonAnnuler(
    private val scope: CoroutineScope,
    private val confirmerAnnulation: MutableState<Boolean>,
    private val annulation: MutableState<Boolean>,
    private val d: DepositStatus,
    private val session: SessionManager,
    private val recommencer: () -> Unit,
    private val message: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                TextButton(
                    onClick = {
                        confirmerAnnulation.value = false
                        annulation.value = true
                        scope.launch {
                            try {
                                val resp = RetrofitClient.api.annulerDepot(d.id)
                                if (resp.isSuccessful) {
                                    session.definirDepotEnCours(null)   // libère le dépôt en cours
                                    recommencer()
                                } else {
                                    // If erreurApi gives null or a null message for the failed
                                    // response, the fixed fallback text is shown instead.
                                    message.value = erreurApi(resp)?.message
                                        ?: "Annulation impossible."
                                }
                            } catch (e: Exception) {
                                // Any exception from the call lands here; the finally block then
                                // resets annulation after success, refusal or exception alike.
                                message.value = "Connexion impossible. Réessaie."
                            } finally { annulation.value = false }
                        }
                    }
                ) { Text("Oui, annuler") }
    }

}
