/*
 * Refreshes the sponsorship view and error state by running charger in a coroutine.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.ParrainageVue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Relance le chargement du parrainage sur demande. */
internal class ParrainageLoadAction(
    private val scope: CoroutineScope,
    private val vue: MutableState<ParrainageVue?>,
    private val erreur: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a new coroutine, so repeated calls can run loads concurrently.
        scope.launch { charger(vue, erreur) }
    }
}
