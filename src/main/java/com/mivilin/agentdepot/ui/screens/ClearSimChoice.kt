package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

/** Annule le choix de SIM sans lancer le dial. */
private class ClearSimChoice(
    private val choixSim: MutableState<Pair<String, List<SimInfo>>?>
) : () -> Unit {
    override fun invoke() {
        // A null value is what hides the SIM choice.
        choixSim.value = null
    }
}
