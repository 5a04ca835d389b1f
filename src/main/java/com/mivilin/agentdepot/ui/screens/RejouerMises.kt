/*
 * Replays a list of earlier bets. The class sets the busy flag and launches a coroutine. The
 * suspend function places the bets, refreshes the state and wallet, and then clears the flag
 * itself. Any caller of the suspend function therefore gets the flag reset at the end.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.MiseCouleur
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.WalletResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rejoue chaque mise de la liste, puis rafraîchit l'état et le portefeuille.
suspend fun rejouerMises(
    rejouer: List<MiseCouleur>,
    message: MutableState<String?>,
    etat: MutableState<RouletteEtat?>,
    enRotation: MutableState<Boolean>,
    soldeAffiche: MutableIntState,
    wallet: MutableState<WalletResponse?>,
    occupe: MutableState<Boolean>
) {
    // Bets are placed in order, and each miser call finishes before the next starts; an empty list
    // goes straight to the refresh.
    for (mise in rejouer) miser(message, mise.couleur, mise.montant)
    rafraichir(etat, enRotation, soldeAffiche)
    chargerWallet(wallet)
    occupe.value = false
}

internal class RejouerMises(
    private val scope: CoroutineScope,
    private val occupe: MutableState<Boolean>,
    private val rejouer: List<MiseCouleur>,
    private val message: MutableState<String?>,
    private val etat: MutableState<RouletteEtat?>,
    private val enRotation: MutableState<Boolean>,
    private val soldeAffiche: MutableIntState,
    private val wallet: MutableState<WalletResponse?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the screen shows as busy right away, before the coroutine
        // starts.
        occupe.value = true
        scope.launch {
            rejouerMises(rejouer, message, etat, enRotation, soldeAffiche, wallet, occupe)
        }
    }
}
