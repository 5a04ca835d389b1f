/*
 * Suspending helper that calls chargerWallet, then rafraichir, on the states it holds.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.WalletResponse

internal class RafraichirApresCharge(
    private val wallet: MutableState<WalletResponse?>,
    private val etat: MutableState<RouletteEtat?>,
    private val enRotation: MutableState<Boolean>,
    private val soldeAffiche: MutableIntState,
) {
    /**
     * This is a plain suspend function, not an operator, so it must be called from a coroutine.
     */
    suspend fun invoke() {
        chargerWallet(wallet)
        rafraichir(etat, enRotation, soldeAffiche)
    }
}
