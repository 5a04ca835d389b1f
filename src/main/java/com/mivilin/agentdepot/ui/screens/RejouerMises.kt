package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.MiseCouleur
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.WalletResponse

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
    // Bets are placed one after another in list order, and an empty list goes straight to the
    // refresh.
    for (mise in rejouer) miser(message, mise.couleur, mise.montant)
    rafraichir(etat, enRotation, soldeAffiche)
    chargerWallet(wallet)
    // This only clears occupe and never sets it here.
    occupe.value = false
}
