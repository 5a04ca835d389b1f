/*
 * Callback that sets retraitOuvert to true; calling it again leaves it true.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

private class OuvrirRetrait(
    private val retraitOuvert: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        retraitOuvert.value = true
    }
}
