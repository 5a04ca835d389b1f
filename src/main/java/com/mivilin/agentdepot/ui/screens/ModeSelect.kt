/*
 * Click handler that writes its fixed key k into the shared mode state.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

internal class ModeSelect(
    private val k: String,
    private val mode: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        mode.value = k
    }

}
