/*
 * Click handler that sets the retrait flag to true; it never clears it.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

internal class SetRetraitTrue(
    private val retrait: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        retrait.value = true
    }

}
