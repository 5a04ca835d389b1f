package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.chat.MsgLocal

/** Signaler un message : on ne signale que les messages des autres. */
internal class SalonSignalerClic(
    private val m: MsgLocal,
    private val aSignaler: MutableState<MsgLocal?>
) : () -> Unit {
    override fun invoke() {
        // Clicking one's own message does nothing, and aSignaler keeps its previous value.
        if (!m.mien) aSignaler.value = m
    }
}
