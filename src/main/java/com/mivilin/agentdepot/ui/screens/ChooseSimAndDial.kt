package com.mivilin.agentdepot.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** Efface le choix de SIM puis compose le code USSD sur la SIM choisie. */
private class ChooseSimAndDial(
    private val context: Context,
    private val code: String,
    private val sim: SimInfo,
    private val choixSim: MutableState<Pair<String, List<SimInfo>>?>
) : () -> Unit {
    override fun invoke() {
        // The choice is cleared before dialing, so it is gone even if dialing throws.
        choixSim.value = null
        UssdDialer.composer(context, code, sim.slot)
    }
}
