/*
 * Dismiss action for a report: it sets the shared message-to-report state to null.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.chat.MsgLocal

internal class SalonSignalerClear(
    private val signalerState: MutableState<MsgLocal?>,
) : () -> Unit {
    override fun invoke() {
        signalerState.value = null
    }
}
