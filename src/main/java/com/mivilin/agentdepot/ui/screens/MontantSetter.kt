/*
 * A click handler that writes its fixed amount into the shared selected-amount state when invoked.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState

// Sélectionne le montant m.
class MontantSetter(private val m: Int, private val montant: MutableIntState) : () -> Unit {
    override fun invoke() { montant.intValue = m }

}
