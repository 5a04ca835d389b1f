/*
 * Calls the sponsorship activation endpoint in a coroutine, then reloads the view and error state
 * through charger on success, or writes a message to info otherwise, with occupe held busy around
 * the whole request.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.ParrainageVue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Active le parrainage, puis recharge l'écran.
 *
 * L'échec est rapporté dans [info] ; l'état occupé est toujours relâché à la fin.
 */
internal class ParrainageActivateAction(
    private val scope: CoroutineScope,
    private val occupe: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val vue: MutableState<ParrainageVue?>,
    private val erreur: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the busy state shows at once, before the network call starts.
        occupe.value = true
        scope.launch {
            try {
                val r = RetrofitClient.api.parrainageActiver()
                if (r.isSuccessful) {
                    info.value = null
                    // info is cleared first so an earlier failure message does not linger after
                    // the reload.
                    charger(vue, erreur)
                } else {
                    // Uses the server's message when erreurApi yields one, otherwise a fixed text.
                    info.value = r.erreurApi()?.message ?: "Activation impossible."
                }
            } catch (e: Exception) {
                info.value = "Connexion impossible."
            } finally {
                occupe.value = false
            }
        }
    }
}
