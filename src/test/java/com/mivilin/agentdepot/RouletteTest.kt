/*
 * Tests the roulette tab in two ways. UI tests seed the stub server (a fresh long round and a
 * funded wallet) through preparer and then drive the tab. Other tests call the screen's functions
 * miser, spinRoulette and rafraichir directly under runBlocking, with states they build
 * themselves. miserAvant places bets on the server before the UI loads, and ServeurApi.fermerTour
 * ends a round on a chosen colour to trigger the draw that the screen then plays.
 */
package com.mivilin.agentdepot

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.mivilin.agentdepot.data.model.BetRequest
import com.mivilin.agentdepot.data.model.DetailTour
import com.mivilin.agentdepot.data.model.MiseResultat
import com.mivilin.agentdepot.data.model.RouletteDernier
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.WalletResponse
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.screens.ResultatOuvert
import com.mivilin.agentdepot.ui.screens.angleVers
import com.mivilin.agentdepot.ui.screens.miser
import com.mivilin.agentdepot.ui.screens.rafraichir
import com.mivilin.agentdepot.ui.screens.spinRoulette
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.Roulette
import stubs.ServeurApi
import stubs.creerCompte

/** Onglet Roulette : tour en cours, mises, tirage (roue), rejouer, recharge du portefeuille. */
class RouletteTest : EcranTest() {

    /**
     * Starting roulette balance. Assertions subtract from it, e.g. 5 000 − 100 after a 100 F bet.
     */
    private val solde = 5000

    /** Portefeuille crédité comme par une recharge ; tour neuf long (pas de tirage spontané pendant un test). */
    override fun preparer() {
        // The duration is set before fermerTour, so the fresh round it opens is the long one. The
        // deposit movement then credits 5 000 F.
        ServeurApi.dureeTourSecondes = 600
        ServeurApi.fermerTour()
        Roulette.mouvement(compte, "depot", solde, "depot #0")
    }

    /**
     * Places each colour and amount pair directly on the stub, bypassing the UI.
     */
    private fun miserAvant(vararg m: Pair<String, Int>) = m.forEach { (c, v) -> Roulette.miser(compte, BetRequest(c, v)) }

    /**
     * Matches the selectable tab item only, not some other text Roulette on the screen.
     */
    private val ongletRoulette = hasText("Roulette") and isSelectable()

    /** Attend l'application ouverte (session lue, jeton posé), puis va sur l'onglet Roulette. */
    private fun ouvrirRoulette(aller: Boolean = true) {
        // The tab only appears once the app has opened, so waiting for it also waits for the
        // session. With aller=false the test stays on home and calls screen functions directly.
        compose.waitUntil(20_000) { compose.onAllNodes(ongletRoulette).fetchSemanticsNodes().isNotEmpty() }
        if (aller) compose.onNode(ongletRoulette).performClick()
    }
    private fun cliquer(texte: String) {
        // Les boutons restent inactifs tant que la mise précédente se rafraîchit.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texte) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(texte).performScrollTo().performClick()
    }
    /**
     * Expected balance label, e.g. s(3900) gives "Solde : " followed by fcfa(3900).
     */
    private fun s(n: Int) = "Solde : ${fcfa(n)}"

    @Test
    fun voitLeTourLeSoldeEtLesDerniersTirages() {
        // Another account (69 in front of this number minus its first 2 characters) is funded with
        // 1 000 F and bets 700 F on blue. The round then shows 1 player and 700 F staked without
        // the current account betting.
        val autre = ServeurApi.creerCompte("69" + telephone.drop(2)).also { Roulette.mouvement(it, "depot", 1000, null) }
        Roulette.miser(autre, BetRequest("bleu", 700))
        ouvrirRoulette()
        attendre(s(5000))
        attendre("1 joueurs")
        attendre("Mises : ${fcfa(700)}")
        attendre("Derniers tirages")
        // The countdown has no fixed value, so a custom matcher accepts any text of the form
        // minutes:seconds, such as 9:59.
        compose.waitUntil(5000) {
            compose.onAllNodes(SemanticsMatcher("décompte") { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d+:\\d{2}").matches(it.text) }
            }).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun miserDebiteLeSoldeEtAfficheLesRefus() {
        ouvrirRoulette()
        attendre(s(5000))
        // 1 000 F on red takes the balance from 5 000 to 4 000. Then 5 000 F on blue exceeds 4
        // 000, is refused, and leaves the balance unchanged.
        cliquer(fcfa(1000))
        cliquer("Rouge")
        attendre(s(4000))
        attendre("Mes mises : ${fcfa(1000)}")
        assertEquals(4000, compte.soldeRoulette)
        cliquer(fcfa(5000))
        cliquer("Bleu")
        attendre("Solde insuffisant. Recharge ton portefeuille.")
        assertEquals(4000, compte.soldeRoulette)
    }

    @Test
    fun lesLimitesDeMiseRenvoientLeMessageDuServeur() = runBlocking {
        ouvrirRoulette(aller = false)
        // message starts non-null, so the final assertNull shows that an accepted bet resets it.
        val message = mutableStateOf<String?>("x")
        // 50 is below and 20 000 above the limits, and each refusal text comes back from the
        // server. 100 passes and is debited.
        miser(message, "rouge", 50)
        assertEquals("La mise minimum est de 100 F.", message.value)
        miser(message, "rouge", 20_000)
        assertEquals("La mise maximum est de 10 000 F.", message.value)
        miser(message, "rouge", 100)
        assertNull(message.value)
        assertEquals(solde - 100, compte.soldeRoulette)
    }

    @Test
    fun finDuTourTourneLaRoueEtAfficheLeResultat() {
        // Both bets are placed before launch: 5 000 − 1 100 = 3 900.
        miserAvant("rouge" to 1000, "bleu" to 100)
        ouvrirRoulette()
        attendre(s(3900))
        // Closing on bleu pays 500 F on the 100 F blue bet and loses the red one: 3 900 + 500 = 4
        // 400, with a session loss of 1 100 − 500 = 600.
        val id = ServeurApi.fermerTour("bleu")
        // A longer wait, because the result is shown only after the wheel stops.
        attendre("Tour #$id : bleu", ms = 20_000)
        attendre(s(4400))
        attendre("rouge · ${fcfa(1000)} → perdu")
        attendre("Tu gagnes ${fcfa(500)} !")
        attendre("Perte de la session : ${fcfa(600)}")
        attendre("Voir le détail du tour")
        cliquer("Voir le détail du tour")
        // The round detail shows one player, one winner and this account's pseudo, with 1 100 F
        // staked → 500 F won.
        attendre("1 joueurs · 1 gagnants")
        attendre(compte.pseudo)
        attendre("${fcfa(1100)} → ${fcfa(500)}")
    }

    @Test
    fun rejouerEtDoublerLesMises() {
        // The previous round (200 F red, 300 F green) closes on blue, so both bets lose: 5 000 −
        // 500 = 4 500.
        miserAvant("rouge" to 200, "vert" to 300)
        ServeurApi.fermerTour("bleu")
        ouvrirRoulette()
        attendre(s(4500))
        // Rejouer places the same 500 F again (4 000 F left). Doubler then adds the current 500 F,
        // for 1 000 F staked and 3 500 F left.
        cliquer("Rejouer le tour précédent (${fcfa(500)})")
        attendre("Mes mises : ${fcfa(500)}")
        attendre(s(4000))
        cliquer("Doubler mes mises (${fcfa(500)})")
        attendre("Mes mises : ${fcfa(1000)}")
        assertEquals(3500, compte.soldeRoulette)
    }

    @Test
    fun rechargerOuvreLaRechargeEtLeCreditSAffiche() {
        ouvrirRoulette()
        attendre(s(5000))
        // Recharge opens another screen while 2 000 F is credited on the server. Back on the tab,
        // the balance shows 5 000 + 2 000.
        cliquer("Recharger mon portefeuille")
        attendre("Portefeuille Roulette")
        Roulette.mouvement(compte, "depot", 2000, "depot recharge")
        ouvrirRoulette()
        attendre(s(7000))
    }

    /** La roue s'arrête sur le secteur de la couleur tirée ; les compteurs de pertes suivent les tours misés. */
    @Test
    fun laRoueSArreteSurLaCouleurTiree() = runBlocking {
        // The rotation starts at 0. The fake clock advances 16 ms per frame and returns at once,
        // so the animation runs to its end without real time passing.
        val rot = Animatable(0f)
        val enRotation = mutableStateOf(true)
        val res = mutableStateOf<ResultatOuvert?>(null)
        val pertes = mutableIntStateOf(0); val session = mutableIntStateOf(0)
        val couleurs = listOf("rouge", "bleu", "vert", "jaune", "violet", "orange")
        var t = 0L
        val horloge = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R { t += 16_000_000; return onFrame(t) }
        }
        // Only the first two rounds carry a 100 F red bet: won 500 in round 0 and lost in round 1.
        // The other four rounds have no bets.
        couleurs.forEachIndexed { i, c ->
            val mises = if (i < 2) listOf(MiseResultat("rouge", 100, if (c == "rouge") 500 else 0)) else emptyList()
            // withContext puts the fake clock in the coroutine context, where the animation looks
            // up its MonotonicFrameClock.
            withContext(horloge) {
                spinRoulette(RouletteDernier(9000 + i, c, null, mises), rot, enRotation, res, mutableStateOf<RouletteEtat?>(null),
                    mutableIntStateOf(0), pertes, session, mutableStateOf<DetailTour?>(null), mutableStateOf<WalletResponse?>(null))
            }
            // Secteur sous le pointeur : celui dont le centre (i × 60° + rotation) revient en haut.
            val sous = Math.floorMod(Math.round(-rot.value / 60f), 6)
            // E.g. a final rotation of −120° gives round(2) = 2, and index 2 is vert.
            assertEquals(c, couleurs[sous])
            assertEquals(c, res.value?.couleur)
            assertEquals(false, enRotation.value)
        }
        // Rouge sits at angle 0, the first sector.
        assertEquals(0f, angleVers("Rouge"))
        assertEquals(1, pertes.intValue)          // rouge gagné puis bleu perdu ; les tours sans mise ne comptent pas
        // The session adds stake minus winnings for each round with bets: 100 − 500 = −400, then
        // 100 − 0 = 100, for a total of −300.
        assertEquals(-400 + 100, session.intValue)
    }

    /** Le solde affiché attend la fin de la roue, et ne suit pas un état qui apporte un nouveau tirage. */
    @Test
    fun rafraichirGardeLeSoldePendantLaRotation() = runBlocking {
        // Only waits for the app to open and stays on home, since rafraichir is called directly.
        ouvrirRoulette(aller = false)
        val etat = mutableStateOf<RouletteEtat?>(null)
        val enRotation = mutableStateOf(false)
        val affiche = mutableIntStateOf(0)
        // The first refresh shows the server balance, 5 000.
        rafraichir(etat, enRotation, affiche)
        assertEquals(solde, affiche.intValue)
        Roulette.mouvement(compte, "depot", 1000, null)
        // While the wheel is turning, the new 1 000 F credit is held back.
        enRotation.value = true
        rafraichir(etat, enRotation, affiche)
        assertEquals(solde, affiche.intValue)
        enRotation.value = false
        // After the close, the next state carries a new draw, so that refresh keeps 5 000 for the
        // wheel to play first. Only the following refresh shows 6 000.
        ServeurApi.fermerTour("rouge")
        rafraichir(etat, enRotation, affiche)
        assertEquals(solde, affiche.intValue)
        rafraichir(etat, enRotation, affiche)
        assertEquals(solde + 1000, affiche.intValue)
    }
}
