package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

private class SetRetraitTrue(
    private val retrait: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Only ever sets the flag to true; nothing here resets it.
     */
    override fun invoke() {
        retrait.value = true
    }

}
