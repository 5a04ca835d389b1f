/*
 * Click handler that sets the transfert flag to true; it never clears it.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

internal class SetTransfertTrue(
    private val transfert: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        transfert.value = true
    }

}
