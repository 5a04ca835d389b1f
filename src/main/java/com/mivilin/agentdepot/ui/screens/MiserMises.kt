/*
 * Invoked as a click callback, passes each entry's couleur and montant to miser in one coroutine,
 * then calls rafraichir and chargerWallet, keeping occupe true throughout.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.model.MiseCouleur
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.WalletResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MiserMises(
    private val scope: CoroutineScope,
    private val occupe: MutableState<Boolean>,
    private val mesMises: List<MiseCouleur>,
    private val message: MutableState<String?>,
    private val etat: MutableState<RouletteEtat?>,
    private val enRotation: MutableState<Boolean>,
    private val soldeAffiche: MutableIntState,
    private val wallet: MutableState<WalletResponse?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launch, so occupe is already true when invoke returns, before the coroutine
        // runs.
        occupe.value = true
        scope.launch {
            // Runs in list order, one entry after another; an empty list goes straight to
            // rafraichir.
            mesMises.forEach { miser(message, it.couleur, it.montant) }
            rafraichir(etat, enRotation, soldeAffiche)
            chargerWallet(wallet)
            occupe.value = false
        }
    }
}
