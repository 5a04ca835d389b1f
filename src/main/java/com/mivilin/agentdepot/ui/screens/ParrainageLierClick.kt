/*
 * Click handler that launches ParrainageLier in the given scope, passing the same state holders so
 * the results land in the screen's code, info, vue and erreur.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.model.ParrainageVue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ParrainageLierClick(
    private val scope: CoroutineScope,
    private val codeSaisi: MutableState<String>,
    private val info: MutableState<String?>,
    private val vue: MutableState<ParrainageVue?>,
    private val erreur: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Returns at once; the network call runs in the launched coroutine.
        scope.launch(
            block = ParrainageLier(
                codeSaisi = codeSaisi,
                info = info,
                vue = vue,
                erreur = erreur,
            )
        )
    }

}
