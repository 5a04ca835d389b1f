/*
 * Screen tests for live TV, LONAB documents, help, the voice assistant and the Plus menu, plus
 * direct tests of PdfCache, RouteurVocal and signaler. Helpers act on the first matching node,
 * read what the stub server received (lectures), and drain intents sent to the system. retenir
 * holds server responses through ServeurApi.avantRequete to test requests that are still in
 * flight. tts() reaches Voix's engine by reflection and finishes its initialisation, so it must be
 * called before any assertion on spoken text.
 */
package com.mivilin.agentdepot

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.mivilin.agentdepot.data.model.TvChaine
import com.mivilin.agentdepot.data.model.TvLectureRequest
import com.mivilin.agentdepot.ui.screens.AideCfg
import com.mivilin.agentdepot.ui.screens.Commande
import com.mivilin.agentdepot.ui.screens.Onglet
import com.mivilin.agentdepot.ui.screens.PdfCache
import com.mivilin.agentdepot.ui.screens.RouteurVocal
import com.mivilin.agentdepot.ui.screens.Voix
import com.mivilin.agentdepot.ui.screens.guideVocal
import com.mivilin.agentdepot.ui.screens.signaler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.ServeurApi
import stubs.pdfLonab
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch

/** TV, LONAB, aide, assistant vocal et menu Plus. */
class MediasTest : EcranTest() {
    private fun cliquer(texte: String) =
        compose.onAllNodes(hasText(texte))[0].apply { runCatching { performScrollTo() } }.performClick()
    private fun absent(texte: String) = compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().isEmpty()
    /**
     * Runs on the UI thread once idle, the same path as the system back button.
     */
    private fun retour() = compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Only reports filed by this test's account.
     */
    private fun lectures() = ServeurApi.lecturesTv.filter { it.par == compte.id }.map { it.demande }

    /** Retient au serveur les requêtes dont l'URL contient [motif] pendant [bloc], puis les laisse répondre. */
    private fun retenir(motif: String, bloc: () -> Unit) {
        val retenue = CountDownLatch(1)
        // The hook blocks the server thread handling any URL that contains the pattern until the
        // latch is released.
        ServeurApi.avantRequete = { if (motif in it) retenue.await() }
        // finally releases held requests and removes the hook even if the block fails, so later
        // tests are not stalled.
        try { bloc() } finally { retenue.countDown(); ServeurApi.avantRequete = null }
        Thread.sleep(500); compose.waitForIdle() // le temps qu'une réponse retenue arrive
    }

    /** Le moteur de synthèse de Voix ; Robolectric ne l'initialise pas : on le fait comme le ferait le téléphone. */
    private fun tts(): TextToSpeech {
        // The value is read with get(null), so "tts" is a static field.
        val champ = Voix::class.java.getDeclaredField("tts").apply { isAccessible = true }
        compose.waitUntil(10_000) { champ.get(null) != null }
        val tts = champ.get(null) as TextToSpeech
        // Registers French as available and reports a successful init only when Voix is not ready
        // yet, so a second call does not init again.
        if (!Voix.pret) { ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE); shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
        return tts
    }
    private fun dit(): String? = shadowOf(tts()).lastSpokenText

    /** Les intents confiés au système jusqu'ici. */
    private fun lancees() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Touche le micro et répond à la reconnaissance vocale par [phrase]. */
    private fun parler(phrase: String) {
        cliquer("Parler")
        val a = shadowOf(compose.activity)
        // Returns the first recognizer request; other activities started for a result are skipped.
        val demande = generateSequence { a.nextStartedActivityForResult }.map { it.intent }
            .first { it.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
        assertEquals("fr-FR", demande.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Delivers the phrase as the only recognition result, as the system would after speech
        // input.
        compose.runOnIdle { a.receiveResult(demande, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase))) }
    }

    @Test
    fun tvMaintenantPuisLecteur() {
        attendre("BIENVENUE 👋")
        cliquer("TV en direct")
        attendre("Matchs à la télé")
        attendre("● EN DIRECT 67'")
        compose.onNodeWithText("Arsenal - Chelsea").assertExists()
        compose.onNodeWithText("ASEC Mimosas - Horoya").assertExists()
        compose.onNodeWithText("Chaînes de sport").assertExists()
        // Le bouton de la chaîne sous le match (le premier), puis le lecteur : flux demandé, signal envoyé une fois.
        cliquer("Canal Ivoire Sport")
        attendre("Connexion à la chaîne…")
        compose.onNodeWithText("Canal Ivoire Sport").assertExists()
        // Sous Robolectric, le flux ne démarre jamais : le chien de garde (25 s) signale l'échec.
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(1_000); lectures().isNotEmpty() }
        attendre("Cette chaîne met trop de temps à démarrer.")
        // Exactly one report, for the channel the button opened, with a failed start.
        assertEquals(listOf(TvLectureRequest(5, false)), lectures())
        cliquer("Choisir une autre chaîne")
        attendre("Matchs à la télé")
        // Leaving the player does not add a second report.
        assertEquals(1, lectures().size)
    }

    @Test
    fun tvSportToutesRechercheEtPages() {
        attendre("BIENVENUE 👋")
        cliquer("TV en direct")
        attendre("Chaînes de sport")
        cliquer("⚽ Sport")
        attendre("4 chaîne(s)")
        assertTrue(absent("Tous les pays"))
        cliquer("🌍 Toutes les chaînes")
        // The full list has 71 channels, and the first page stops at "Télé locale 54".
        attendre("71 chaîne(s)")
        attendre("Télé locale 54")
        assertTrue(absent("Télé locale 55"))
        // Ce qui est encore en route quand l'onglet change est abandonné : la page « Charger plus »
        // ne s'ajoute pas à la nouvelle liste, et la liste annulée n'affiche pas d'erreur de connexion.
        retenir("offset=60") { cliquer("Charger plus"); cliquer("⚽ Sport"); attendre("4 chaîne(s)") }
        // The late page was dropped: nothing past the first page joined either list.
        assertTrue(absent("Télé locale 65")); attendre("4 chaîne(s)")
        // The channel list request is held while switching to another tab, so its late answer must
        // not show the connection error.
        retenir("tv/chaines") { cliquer("🌍 Toutes les chaînes"); cliquer("📺 Maintenant"); attendre("Matchs à la télé") }
        assertTrue(absent("Connexion impossible. Vérifie ton réseau."))
        cliquer("🌍 Toutes les chaînes"); attendre("71 chaîne(s)"); attendre("Télé locale 54")
        cliquer("Charger plus")
        attendre("Télé locale 65")
        // Once everything is loaded, the "Charger plus" button goes away.
        compose.waitUntil(5_000) { absent("Charger plus") }
        compose.onNode(hasSetTextAction()).performScrollTo() // les puces pays sont en haut de la liste
        // The chip label carries its count, 2 channels.
        cliquer("Côte d'Ivoire (2)")
        attendre("2 chaîne(s)")
        attendre("Musique Hits")
        // The Sport tab is not filtered by the country chosen under the all-channels tab, and that
        // tab still keeps its filter.
        cliquer("⚽ Sport"); attendre("4 chaîne(s)")          // le pays ne filtre que l'onglet de ses puces
        cliquer("🌍 Toutes les chaînes"); attendre("2 chaîne(s)")
        cliquer("Tous les pays")
        attendre("71 chaîne(s)")
        // A text search narrows the 71 channels to one.
        compose.onNode(hasSetTextAction()).performTextInput("foot")
        attendre("1 chaîne(s)")
        compose.onNodeWithText("Foot Plus").assertExists()
    }

    @Test
    fun lonabDocumentsEtVisionneuse() {
        attendre("BIENVENUE 👋")
        cliquer("Plus")
        cliquer("LONAB")
        attendre("Journal PMU'B du jour")
        compose.onNodeWithText("Résultats PMU'B").assertExists()
        compose.onNodeWithText("Déjà disponible pour les prochains jours").assertExists()
        compose.onNodeWithText("Journal PMU'B de demain").assertExists()
        assertTrue(absent("Arrivées PMU'B d'hier"))
        cliquer("Jours précédents (2)")
        attendre("Arrivées PMU'B d'avant-hier")
        compose.onNodeWithText("Arrivées PMU'B d'hier").assertExists()

        // Deleting the cache file forces the viewer to download it.
        val cache = File(app.cacheDir, "lonab_6.pdf").apply { delete() }
        cliquer("Journal ECD du jour")
        attendre("‹ Retour")
        compose.waitUntil(10_000) { absent("Chargement du document…") }
        val pdf = ServeurApi.fichier("lonab.pdf").readBytes()
        // The cached file holds exactly the bytes the server serves.
        assertArrayEquals(pdf, cache.readBytes())
        // Zoom de 1 à 3 par pas de 0,5.
        compose.onNodeWithText("−").assertIsNotEnabled()
        // From 1, four steps of 0.5 reach the maximum of 3, where + is disabled and − is enabled.
        repeat(4) { cliquer("+") }
        compose.onNodeWithText("+").assertIsNotEnabled()
        compose.onNodeWithText("−").assertIsEnabled()
        cliquer("‹ Retour")
        attendre("Jours précédents (2)")

        // Déjà en cache : pas de nouveau téléchargement.
        cache.appendBytes("%marque".toByteArray())
        cliquer("Journal ECD du jour")
        attendre("‹ Retour")
        compose.waitUntil(10_000) { absent("Chargement du document…") }
        // The size is the original plus 7, so the cached file was reused untouched.
        assertEquals(pdf.size + 7, cache.length().toInt())
        retour()
        attendre("Journal PMU'B du jour")
    }

    @Test
    fun pdfCacheRegles() = runBlocking {
        val ctx = app
        // An unknown number gives an IOException carrying the HTTP status.
        val e = runCatching { PdfCache.obtenir(ctx, 999) }.exceptionOrNull()
        assertEquals("Document indisponible (404)", (e as IOException).message)
        // Un fichier trop court en cache est téléchargé de nouveau.
        val cache = File(ctx.cacheDir, "lonab_2.pdf").apply { writeText("%PDF-court") }
        PdfCache.obtenir(ctx, 2)
        assertEquals(ServeurApi.fichier("lonab.pdf").length(), cache.length())
        // Ce qui n'est pas un PDF est refusé et n'entre pas en cache.
        cache.delete()
        // A non-PDF body long enough not to count as a short file; finally restores the real
        // document for other tests.
        pdfLonab = "<html>pas un pdf</html>".repeat(100).toByteArray()
        try {
            assertEquals("Fichier invalide", runCatching { PdfCache.obtenir(ctx, 2) }.exceptionOrNull()?.message)
        } finally { pdfLonab = null }
        // Neither the final file nor its .tmp file is left behind.
        assertFalse(cache.exists() || File(ctx.cacheDir, "lonab_2.tmp").exists())
    }

    @Test
    fun aideFichesContactsEtVoix() {
        attendre("BIENVENUE 👋")
        // Waits for the help configuration to load, so the contact buttons have a target.
        compose.waitUntil(10_000) { AideCfg.agentWa.isNotBlank() }
        tts()
        cliquer("Aide")
        attendre("🆘 Centre d'aide")
        cliquer("💬 Contacter l'agent (WhatsApp)")
        cliquer("📩  Mon message ne reçoit pas...")
        cliquer("📩 Remettre l'argent (code Orange Money)")
        cliquer("📞 Appeler l'opérateur")
        // Compared as a set, so order does not matter; the view intent is checked by its full URL
        // and the dial intents by the number after "tel:".
        assertEquals(setOf(Intent.ACTION_VIEW to "https://wa.me/22670112233", Intent.ACTION_DIAL to "*144*4*1#", Intent.ACTION_DIAL to "3434"),
            lancees().map { it.action to if (it.action == Intent.ACTION_VIEW) it.dataString else it.data!!.schemeSpecificPart }.toSet())
        cliquer("🔊 Écouter ces étapes")
        assertTrue(dit()!!.startsWith("Ton message de confirmation n'arrive pas ?"))

        cliquer("📺  Comment regarder un match ?")
        cliquer("🔊 Écouter")
        assertTrue(dit()!!.startsWith("Ouvre TV en direct."))
        cliquer("Ouvrir la télé")
        attendre("📺 Maintenant")
    }

    @Test
    fun assistantVocal() {
        attendre("BIENVENUE 👋")
        tts()
        compose.onNodeWithContentDescription("Écouter cet écran").performClick()
        // Tapping the speaker reads the guide of the home tab, unchanged.
        assertEquals(guideVocal(Onglet.ACCUEIL), dit())
        // Une phrase qui désigne un onglet l'ouvre et le dit.
        parler("Je veux regarder la télé")
        attendre("📺 Maintenant")
        attendre("Tu as dit : « Je veux regarder la télé »")
        assertEquals("Voici la télévision en direct. Touche une chaîne pour la regarder.", dit())
        // The spoken answer is still playing after the tab has changed.
        assertFalse(shadowOf(tts()).isStopped)                 // le changement d'onglet ne coupe pas la réponse
        cliquer("Fermer")
        // Relire le guide de l'onglet courant.
        parler("explique-moi")
        attendre("Tu as dit : « explique-moi »")
        // The guide read is the one for the tab now open, TV.
        assertEquals(guideVocal(Onglet.TV), dit())
        cliquer("Fermer")
        // Une question va à l'assistant, sa réponse est affichée et lue.
        parler("Quel est mon solde ?")
        attendre("Ton portefeuille roulette contient", sousChaine = true)
        // The answer starts from a balance of 0, since the test account has never topped up.
        assertTrue(dit()!!.startsWith("Ton portefeuille roulette contient 0 francs et"))
    }

    @Test
    fun menuPlus() {
        attendre("BIENVENUE 👋")
        cliquer("Plus")
        for ((ligne, ecran) in listOf("Retrait" to "Retirer mes gains", "LONAB" to "JOURNAUX ET ARRIVÉES",
            "Parrainage" to "Invite tes amis", "Mon compte" to "PROFIL")) {
            // Each row is opened from the Plus menu and closed with back; the wait before it
            // checks the menu is showing again.
            attendre("TOUT LE RESTE")
            cliquer(ligne)
            attendre(ecran)
            retour()
        }
        attendre("TOUT LE RESTE")
    }

    @Test
    fun routeurVocal() {
        // Null when the phrase is not an Aller command.
        fun va(t: String) = (RouteurVocal.interpreter(t) as? Commande.Aller)?.onglet
        assertEquals(Onglet.RETRAIT, va("Je veux retirer mon argent"))
        assertEquals(Onglet.DEPOT, va("Je veux déposer"))
        assertEquals(Onglet.DEPOT, va("mettre de l'argent sur mon compte"))
        assertEquals(Onglet.TV, va("regarder le match"))
        assertEquals(Onglet.LONAB, va("le journal PMU"))
        assertEquals(Onglet.AIDE, va("mon message n'arrive pas"))
        assertEquals(Onglet.ACCUEIL, va("retour à l'accueil"))
        assertEquals(Commande.Ecouter, RouteurVocal.interpreter("Écoute"))
        // A phrase that names no screen, like this cancellation, comes back as a Question with its
        // text unchanged.
        assertEquals(Commande.Question("annuler mon dépôt"), RouteurVocal.interpreter("annuler mon dépôt"))
        assertEquals(Commande.Question("Bonjour !"), RouteurVocal.interpreter("Bonjour !"))
    }

    @Test
    fun unSeulSignalParLecture() {
        // The flag shared by both calls, which lets only one report go out per playback.
        val signale = mutableStateOf(false)
        val chaine = TvChaine(2, "Sport Afrique 2", null, null, 1, 1, null)
        val scope = CoroutineScope(Dispatchers.IO)
        // The first call reports success; the second, reporting failure, must be ignored.
        signaler(scope, signale, chaine, ok = true)
        signaler(scope, signale, chaine, ok = false)
        compose.waitUntil(10_000) { lectures().isNotEmpty() }
        // Leaves time for a second report to arrive, so its absence means something.
        Thread.sleep(500) // un second envoi aurait eu le temps d'arriver
        assertEquals(listOf(TvLectureRequest(2, true)), lectures())
    }
}
