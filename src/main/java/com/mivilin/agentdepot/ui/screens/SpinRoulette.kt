/*
 * The results are revealed only after the wheel has stopped, because the animation suspends until
 * it finishes.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.DetailTour
import com.mivilin.agentdepot.data.model.RouletteDernier
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.WalletResponse
import kotlin.random.Random

// Fait tourner la roue (4 tours complets puis le secteur de la couleur tirée, ±15°),
// puis affiche le résultat, met à jour le solde, les compteurs de pertes et le détail du tour.
internal suspend fun spinRoulette(
    dern: RouletteDernier,
    rot: Animatable<Float, AnimationVector1D>,
    enRotation: MutableState<Boolean>,
    resultatAffiche: MutableState<ResultatOuvert?>,
    etat: MutableState<RouletteEtat?>,
    soldeAffiche: MutableIntState,
    pertesDeSuite: MutableIntState,
    perteSession: MutableIntState,
    detail: MutableState<DetailTour?>,
    wallet: MutableState<WalletResponse?>
) {
    // Example: a rotation of 730 normalises to 10, and a target of 100 with a jitter of +5 gives a
    // delta of 95; a delta at or below 0 gets 360 added, so the wheel always turns forward.
    val targetNorm = (angleVers(dern.couleur) + (Random.nextFloat() * 30f - 15f) - ((rot.value % 360f) + 360f) % 360f)
        .let { if (it <= 0f) it + 360f else it }
    // Adding 1440 gives four extra full turns on top of the forward delta.
    val cible = rot.value + targetNorm + 1440f
    rot.animateTo(cible, tween(durationMillis = 5500, easing = FastOutSlowInEasing))
    enRotation.value = false
    resultatAffiche.value = ResultatOuvert(dern.id, dern.couleur, dern.mes_mises ?: emptyList())
    etat.value?.let { soldeAffiche.intValue = it.solde }
    val misé = (dern.mes_mises ?: emptyList()).sumOf { it.montant }
    val gagne = (dern.mes_mises ?: emptyList()).sumOf { it.gain ?: 0 }
    // Rounds with no stake of ours leave both counters unchanged; a round counts as a loss only
    // when the total winnings are zero.
    if (misé > 0) {
        if (gagne == 0) pertesDeSuite.intValue += 1 else pertesDeSuite.intValue = 0
        perteSession.intValue += (misé - gagne)        // perte nette cumulée
    }
    // A failure here is ignored and the previous detail stays, so the wallet still reloads.
    try { detail.value = RetrofitClient.api.detailTour(dern.id).body() } catch (_: Exception) {}
    chargerWallet(wallet)
}
