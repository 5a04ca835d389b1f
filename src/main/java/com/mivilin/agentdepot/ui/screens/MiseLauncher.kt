/*
 * A click handler that implements () -> Unit, so it can be passed wherever a lambda is expected.
 * When invoked, it sets the shared busy flag at once. It then launches a coroutine in the given
 * scope that places the bet, refreshes the state and reloads the wallet, one after another, before
 * clearing the flag.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.WalletResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Marque l'écran occupé, place la mise sur la couleur c, puis rafraîchit l'état et le portefeuille.
class MiseLauncher(
    private val scope: CoroutineScope,
    private val occupe: MutableState<Boolean>,
    private val c: String,
    private val montant: MutableIntState,
    private val message: MutableState<String?>,
    private val etat: MutableState<RouletteEtat?>,
    private val enRotation: MutableState<Boolean>,
    private val soldeAffiche: MutableIntState,
    private val wallet: MutableState<WalletResponse?>
) : () -> Unit {
    override fun invoke() {
        occupe.value = true
        scope.launch {
            // The amount is read from the shared state when the coroutine runs, not fixed when
            // this object is built.
            miser(message, c, montant.intValue)
            rafraichir(etat, enRotation, soldeAffiche)
            chargerWallet(wallet)
            occupe.value = false
        }
    }

}
