/*
 * Holds three Compose UI test classes and one plain test class for the prediction rules, plus
 * file-private helpers on EcranTest. toucher fires the semantic click on the first node with a
 * given text. ouvrir waits until the target text is shown and the home greeting is gone. present,
 * arrive and disparu poll the semantics tree, and enPanne makes the stub server fail matching URLs
 * while a block runs. AccueilTest seeds two deposits and walks each home tile to its tab and back,
 * PronosTest checks the error and then the loaded state of each segment of the predictions tab,
 * and ReglesPronosTest calls the pure formatting functions directly.
 */
package com.mivilin.agentdepot

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.mivilin.agentdepot.ui.screens.accordOk
import com.mivilin.agentdepot.ui.screens.heure
import com.mivilin.agentdepot.ui.screens.libPick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Depot
import stubs.ErreurApi
import stubs.ServeurApi

/** Touche ce qui porte ce texte (action de clic : les boutons vocaux flottants peuvent le recouvrir). */
private fun EcranTest.toucher(texte: String) {
    // Taking index 0 avoids the error onNodeWithText raises when several nodes share the text. The
    // semantic OnClick does not hit-test a point, so a node drawn on top cannot catch it.
    compose.onAllNodesWithText(texte)[0].performSemanticsAction(SemanticsActions.OnClick)
}

/** Touche ce texte et attend que `attendu` remplace l'accueil. */
private fun EcranTest.ouvrir(texte: String, attendu: String) {
    toucher(texte)
    // Both conditions are needed, because the expected text can already be on the home screen (for
    // example Retirer inside Retirer mes gains). On timeout the whole semantics tree is printed
    // into the AssertionError.
    try { compose.waitUntil(10_000) { present(attendu) && !present("BIENVENUE 👋") } }
    catch (e: ComposeTimeoutException) { throw AssertionError("« $texte » n'ouvre pas « $attendu » :\n" + compose.onAllNodes(isRoot())[0].printToString(), e) }
}

/**
 * sousChaine switches hasText to substring matching. fetchSemanticsNodes gives an empty list when
 * nothing matches, which lets this run inside waitUntil.
 */
private fun EcranTest.present(texte: String, sousChaine: Boolean = false) =
    compose.onAllNodes(hasText(texte, substring = sousChaine)).fetchSemanticsNodes().isNotEmpty()

/**
 * Returns false on timeout instead of throwing, so a test can branch on whether a text appeared.
 */
private fun EcranTest.arrive(texte: String, ms: Long = 5_000) =
    try { compose.waitUntil(ms) { present(texte) }; true } catch (e: ComposeTimeoutException) { false }

/**
 * Throws ComposeTimeoutException if the text is still present after 10 s.
 */
private fun EcranTest.disparu(texte: String) = compose.waitUntil(10_000) { !present(texte) }

/** Pendant [bloc], le serveur répond par une erreur HTTP (503) aux URL qui contiennent [motif]. */
private fun enPanne(motif: String, bloc: () -> Unit) {
    ServeurApi.avantRequete = { if (motif in it) throw ErreurApi(503, "indisponible", "Service indisponible.") }
    // The finally block clears the hook even if the block fails, so later requests reach the
    // normal routes.
    try { bloc() } finally { ServeurApi.avantRequete = null }
}

/** Accueil : contenus chargés (dépôts, coupons, matchs, bookmakers, affiches) et chemins vers les onglets. */
class AccueilTest : EcranTest() {
    /**
     * Under the ServeurApi lock, adds two deposits for this account: 500 F on 1xbet marked depose
     * and 700 F on melbet marked expire. The home list must show them as Effectué and Expiré.
     */
    override fun preparer() = synchronized(ServeurApi) {
        for ((bm, montant, statut) in listOf(Triple("1xbet", 500, "depose"), Triple("melbet", 700, "expire")))
            // The lower-case key is also passed as the bookmaker name; the home list shows it
            // upper-cased (500 F → 1XBET).
            ServeurApi.depots += Depot(ServeurApi.nouvelId(), compte.id, bm, "12345678", bm, null, montant, "", System.currentTimeMillis())
                .also { it.statut = statut }
    }

    @Test
    fun accueilAfficheSesBlocs() {
        attendre("BIENVENUE 👋")
        attendre("Dépose. Joue.\nGagne.")
        attendre("Les grands matchs, chaque jour")         // pas de bannière : affiches de remplacement
        // Waits up to 10 s for a node described as 1xBet, which has no text for attendre to find.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("1xBet")).fetchSemanticsNodes().isNotEmpty() }
        attendre("500 F → 1XBET"); attendre("Effectué")
        attendre("700 F → MELBET"); attendre("Expiré")
        attendre("Coupons du jour"); attendre("Confiance du jour")
        attendre("score : 3-1", sousChaine = true)          // contenu sans « texte » : une ligne par entrée
        assertFalse(present("Match du jour"))               // seuls les 3 premiers coupons
        attendre("🔴 En direct et matchs chauds"); attendre("Arsenal"); attendre("● EN DIRECT 67'")
    }

    @Test
    fun tuilesEtBoutonsOuvrentLeursOnglets() {
        attendre("BIENVENUE 👋")
        // Each tile must open its tab. Going back through the Accueil tab before the next tile
        // starts every check from the home screen.
        for ((tuile, attendu) in listOf(
            "Un tirage toutes les 2 min" to "JEU ROULETTE",
            "Matchs et coupons IA" to "⚽ Matchs",
            "Matchs et chaînes de sport" to "TV en direct",
            "Discute avec les joueurs" to "💬 Communauté",
            "1 % des dépôts de tes amis" to "PARRAINAGE",
            "Touche ton problème" to "🆘 Centre d'aide",
            "Déposer" to "EN 4 ÉTAPES",
            "Retirer" to "Retirer mes gains",
        )) {
            ouvrir(tuile, attendu)
            compose.onNodeWithText("Accueil").performClick()
            attendre("BIENVENUE 👋")
        }
        // Tout voir is a separate link that must also lead to the Matchs tab.
        attendre("Tout voir")
        ouvrir("Tout voir", "⚽ Matchs")
    }
}

/** Onglet Pronos : matchs et analyse, coupons IA, coupons de l'agent. */
class PronosTest : EcranTest() {
    /**
     * Every PronosTest starts from home, opens the predictions tab through its tile, and then
     * picks a segment by its label.
     */
    private fun segment(nom: String) {
        attendre("BIENVENUE 👋")
        ouvrir("Matchs et coupons IA", "⚽ Matchs")
        toucher(nom)
    }

    @Test
    fun matchsParListeEtDetailIa() {
        // The first load runs while matchs/accueil fails, so the offline message shows. Switching
        // to another segment and back then loads the data once the fault is lifted.
        enPanne("matchs/accueil") { segment("⚽ Matchs"); attendre("📡  Connexion impossible pour l'instant.") }
        toucher("🤖 Coupons IA"); toucher("⚽ Matchs")
        attendre("🔥 Chauds (2)"); attendre("Real Madrid")
        attendre("● EN DIRECT 67'"); attendre("1,85"); attendre("0")
        attendre("🤖 IA : Arsenal gagne · confiance 72 % · avis concordants")
        // Filtering on live matches (1) must remove the non-live Real Madrid card.
        toucher("🔴 Direct (1)")
        disparu("Real Madrid")
        toucher("Arsenal")
        attendre("Arsenal - Chelsea")
        // Sous le banc de test, la réponse reprend sur le fil d'OkHttp et peut tomber pendant la première
        // composition de la boîte, qui garde alors l'état « chargement » : on la rouvre une fois.
        if (!arrive("Avis de l'IA : Arsenal gagne")) { toucher("Fermer"); disparu("Arsenal - Chelsea"); toucher("Arsenal") }
        attendre("Avis de l'IA : Arsenal gagne")
        attendre("Confiance 72 % · probabilité estimée 61 % · 3 source(s) · avis concordants")
        attendre("Score le plus probable : 2-0 (≈ 14 %, risqué)")
        attendre("Modèle A : Victoire Arsenal (75 %)"); attendre("Chelsea perd souvent à l'extérieur.")
        toucher("Fermer")
        disparu("Arsenal - Chelsea")
    }

    @Test
    fun couponsIaParJourEtCopie() {
        // Same pattern for coupons: a failing first load, then a reload by switching segments.
        enPanne("ia/coupons") { segment("🤖 Coupons IA"); attendre("Impossible de charger les coupons.") }
        toucher("⚽ Matchs"); toucher("🤖 Coupons IA")
        attendre("📊 Bilan réel de l'IA (30 jours)")
        attendre("Coupons gagnés : 14 sur 24 (58 %)")
        attendre("Sélections gagnées : 51 · perdues : 27 (65 % de réussite)")
        attendre("Coupon sécurité"); attendre("Real Madrid - Séville"); attendre("Victoire Real Madrid"); attendre("1.45")
        attendre("Cote totale ≈ 2.25")
        attendre("Probabilité que TOUT passe ≈ 41 % · une seule erreur fait perdre le coupon.")
        attendre("Deux sélections solides pour une cote raisonnable.")
        attendre("Code coupon : GX7K2P")
        attendre("Les pronostics ne sont jamais une certitude. Joue avec modération.")
        toucher("Copier")
        // waitForIdle lets the click's clipboard write finish before the clip is read back.
        compose.waitForIdle()
        val cm = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("GX7K2P", cm.primaryClip!!.getItemAt(0).text.toString())
        // Demain switches the day: the next day's coupon appears and today's coupon disappears.
        toucher("Demain")
        attendre("Coupon audace"); attendre("ASEC Mimosas - Horoya")
        disparu("Coupon sécurité")
    }

    @Test
    fun couponsAgentParCategorie() {
        // The agent segment shows the analyses; the next check uses a substring match because that
        // line holds more text.
        segment("📋 Agent")
        attendre("NOS ANALYSES")
        attendre("Arsenal - Chelsea : 1", sousChaine = true)
        // The Confiance category shows only its own coupon, so the entry from another category
        // goes away.
        toucher("✅ Confiance")
        attendre("Real Madrid gagne contre Séville (cote 1,45)")
        disparu("Coupon du jour")
    }
}

/** Règles des pronos : libellé du pick, accord des IA, heure de début. */
class ReglesPronosTest {
    @Test
    fun libelleDuPick() {
        // Pick codes: 1 is a home win, N2 is a draw or away win, and 12 is either team with no
        // draw. Any other code is returned as it is, and null stays null.
        assertEquals("Arsenal gagne", libPick("Arsenal", "Chelsea", "1"))
        assertEquals("Chelsea ou nul", libPick("Arsenal", "Chelsea", "N2"))
        assertEquals("Arsenal ou Chelsea (pas de nul)", libPick("Arsenal", "Chelsea", "12"))
        assertEquals("+2.5", libPick("Arsenal", "Chelsea", "+2.5"))
        assertEquals(null, libPick("Arsenal", "Chelsea", null))
    }

    @Test
    fun accordBooleenOuUn() {
        // accordOk is true for true, for the number 1 in any numeric type, and for the string "1".
        // It is false for false, 0, null and any other string.
        listOf(true, 1, 1.0, "1").forEach { assertTrue("$it", accordOk(it)) }
        listOf(false, 0, 0.0, null, "oui").forEach { assertFalse("$it", accordOk(it)) }
    }

    @Test
    fun heureDeParisSinonTexteBrut() {
        // A time with a Z suffix is shown in Paris time: UTC+1 in January (18:30 → 19:30) and
        // UTC+2 in July (18:30 → 20:30).
        assertEquals("19:30", heure("2024-01-15T18:30:00.000Z"))
        assertEquals("20:30", heure("2024-07-15T18:30:00.000Z"))
        // Without a zone the text is only reformatted, with T replaced by a space; null gives an
        // empty string.
        assertEquals("2024-01-15 18:30", heure("2024-01-15T18:30"))
        assertEquals("", heure(null))
    }
}
