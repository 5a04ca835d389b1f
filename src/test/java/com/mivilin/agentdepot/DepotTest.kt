/*
 * Screen tests for the deposit, payment, withdrawal and roulette top-up flows, run against the
 * local ServeurApi stub under Robolectric. DepotBase adds shared helpers on top of EcranTest:
 * waits, clicks, tab and bookmaker selection, and seeding a pending Depot on the server. DepotTest
 * drives the flows from an empty deposit screen. PaiementTest seeds a deposit in preparer, so
 * MainActivity opens straight onto its payment step. Tests change server state while holding the
 * ServeurApi monitor, and check the local side through SessionManager. Tests that set autoAdvance
 * to false must wait with attendreFige, which advances the clock one frame at a time.
 */
package com.mivilin.agentdepot

import android.Manifest.permission.CALL_PHONE
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.data.model.WithdrawItem
import com.mivilin.agentdepot.sms.SmsInbox
import com.mivilin.agentdepot.suivi.SuiviDepotService
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.screens.envoyer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Appareil
import stubs.Depot
import stubs.ServeurApi
import stubs.iso
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Montants pris aux puces : un champ focalisé retiré par une recomposition hors du fil principal fait échouer Robolectric. */
abstract class DepotBase : EcranTest() {
    /** Code de paiement du serveur pour ce montant. */
    fun code(m: Int) = "*144*2*1*70112233*$m#"
    /**
     * Built anew on every access over the application context, so nothing is cached between calls
     * in the test.
     */
    val session get() = SessionManager(app)
    /**
     * Blocks the test thread on the suspending read; the result is compared with Depot ids, and
     * null means the session holds no deposit.
     */
    fun depotEnCours() = runBlocking { session.depotEnCours() }
    /**
     * Polls for up to 10 s until the session has dropped its deposit; used after expiry, rejection
     * or cancellation.
     */
    fun attendreDepotLibere() = compose.waitUntil(10_000) { depotEnCours() == null }
    /**
     * Matches an editable field whose semantics text contains the label, and appends to its
     * current content: typing "404" and then "0" leaves "4040", which
     * idInconnuTropCourtEtMontantMinimum relies on.
     */
    fun saisir(libelle: String, texte: String) = compose.onNode(hasSetTextAction() and hasText(libelle)).performTextInput(texte)
    /**
     * Waits first, then scrolls the node into view before clicking; `sous` switches both the wait
     * and the lookup to substring matching.
     */
    fun clic(texte: String, sous: Boolean = false) { attendre(texte, sous); compose.onNodeWithText(texte, substring = sous).performScrollTo().performClick() }
    /**
     * The wait only needs one match to exist, but onNode then requires exactly one, so an
     * ambiguous matcher fails here.
     */
    fun toucher(m: SemanticsMatcher) { compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }; compose.onNode(m).performClick() }
    /** Attend un texte l'horloge figée (autoAdvance = false) : une image à la fois, sans aller jusqu'à la relecture du statut. */
    fun attendreFige(texte: String) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Bookmaker tiles are found by content description rather than visible text.
     */
    fun bookmaker(nom: String) = toucher(hasContentDescription(nom))
    /**
     * Requiring Role.Tab keeps this off other nodes with the same text, such as the "Retrait" row
     * in the Plus menu.
     */
    fun onglet(nom: String) = toucher(hasText(nom) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Un dépôt en attente de paiement, mis sur le serveur pour le compte du test. */
    fun nouveauDepot(m: Int = 700) = synchronized(ServeurApi) {
        // code(m) is stored as the deposit's payment code, so seeing code(m) on screen shows which
        // deposit the screen is displaying.
        Depot(ServeurApi.nouvelId(), compte.id, "1xbet", "12345678", "1xBet", "OUEDRAOGO Issa", m, code(m), System.currentTimeMillis())
            .also { ServeurApi.depots += it }
    }
}

/** Dépôt pas à pas, reprise, retrait, recharge roulette ; boîte SMS, envoi de la preuve. */
class DepotTest : DepotBase() {
    /**
     * Runs inside the session rule, before the activity starts, so the deposit screen can prefill
     * this ID for the bookmaker.
     */
    override fun preparer() { runBlocking { session.memoriserId("1xbet", "12345678") } }

    @Test
    fun depotPasAPas() {
        onglet("Dépôt")
        bookmaker("1xBet")
        attendre("12345678")                                   // dernier ID mémorisé pour ce bookmaker
        clic("Vérifier l'ID"); attendre("OUEDRAOGO Issa")
        // The chip for 500 sets the amount, so the generated code must be code(500).
        clic("Continuer"); clic(fcfa(500)); clic("Générer mon code de paiement")
        attendre(code(500))
        // With the clock frozen, the confirmation dialog can only show the name kept from the
        // verification step.
        compose.mainClock.autoAdvance = false                  // pas de relecture du statut : le nom vient de la demande
        clic("Annuler ce dépôt", sous = true)
        attendreFige("Confirmer le remboursement ?")
        compose.onNodeWithText("« OUEDRAOGO Issa »", substring = true).assertExists()
        // The newest deposit of this account is still held by the session, because cancelling is
        // only asked for, not confirmed.
        assertEquals(ServeurApi.depots.last { it.compteId == compte.id }.id, depotEnCours())
    }

    @Test
    fun idInconnuTropCourtEtMontantMinimum() {
        onglet("Dépôt")
        bookmaker("1win")
        // Three characters keep the verify button disabled.
        saisir("ID joueur 1win", "404")
        compose.onNodeWithText("Vérifier l'ID").assertIsNotEnabled()
        // Appending "0" gives "4040", long enough to be checked, and the server reports it
        // unknown.
        saisir("ID joueur 1win", "0")
        clic("Vérifier l'ID"); attendre("Aucun compte trouvé")
        // Replaces the whole field content rather than appending to it.
        compose.onNode(hasSetTextAction() and hasText("4040")).performTextReplacement("40404040")
        clic("Vérifier l'ID"); clic("Continuer")
        // 500 is below the 1000 minimum, so no deposit is created and the session stays empty.
        saisir("Montant", "500"); clic("Générer mon code de paiement")
        attendre("Le minimum est de ${fcfa(1000)}.")
        assertNull(depotEnCours())
    }

    @Test
    fun depotEnCoursRepris() {
        onglet("Dépôt")
        bookmaker("1xBet")
        clic("Vérifier l'ID"); clic("Continuer"); clic(fcfa(500))
        // Created on the server after 500 was chosen on screen, so the server already has a
        // pending deposit for this account.
        val d = nouveauDepot(800)                              // créé ailleurs entre-temps
        clic("Générer mon code de paiement")
        // The screen shows code(800), not code(500): the existing deposit is taken over instead of
        // creating a new one.
        attendre(code(800))                                    // « depot_en_cours » : le dépôt existant est repris
        assertEquals(d.id, depotEnCours())
        // Leaving and re-entering the tab makes the screen load the held deposit again.
        onglet("Accueil"); onglet("Dépôt")
        attendre(code(800))                                    // repris à l'ouverture de l'écran
    }

    @Test
    fun retraitApresPremierDepot() {
        // One paid withdrawal is seeded, so the list has content to load.
        ServeurApi.retraits[compte.id] = mutableListOf(WithdrawItem(0, "melbet", "55501234", 2000.0, "paye", iso()))
        onglet("Plus"); clic("Retrait"); attendre("Retrait disponible après ton premier dépôt")
        attendre("Payé")                                                 // liste chargée, donc me() relu
        // The server flag and the local session flag are both set, matching what a credited first
        // deposit produces.
        synchronized(ServeurApi) { compte.aDejaDepose = true }
        runBlocking { session.majADejaDepose(true) }                     // ce que fait le premier dépôt crédité
        onglet("Plus"); clic("Retrait")
        // Submitting with empty fields only shows the validation message.
        clic("Envoyer la demande"); attendre("Remplis tous les champs.")
        bookmaker("1xBet")
        // The final assertion expects "1234-5678" to be sent as bookmaker_id "12345678", without
        // the dash.
        saisir("ID joueur", "1234-5678"); saisir("Code de retrait", "AB-12"); saisir("Montant à retirer", "1500")
        // telephone is always 8 characters ("70" plus 6 digits), so takeLast(8) is the whole
        // number.
        compose.onNode(hasText(telephone.takeLast(8))).assertExists()   // numéro OM prérempli
        clic("Envoyer la demande"); attendre("Demande envoyée ✅ L'agent va la traiter.")
        attendre("${fcfa(1500)} ← 1XBET"); attendre("En attente"); attendre("Payé")
        // first() expects the new request ahead of the seeded one in the server list.
        val r = ServeurApi.retraits.getValue(compte.id).first()
        assertEquals("12345678" to 1500.0, r.bookmaker_id to r.montant)
    }

    @Test
    fun rechargerLePortefeuilleRoulette() {
        onglet("Roulette"); clic("Recharger mon portefeuille")
        attendre("Portefeuille Roulette")
        clic(fcfa(500)); clic("Générer mon code de paiement")
        attendre(code(500))
        // Only part of the warning text is matched; the dialog is then dismissed without
        // cancelling.
        clic("Annuler ce dépôt", sous = true); attendre("et tu rembourseras toi-même.", sousChaine = true)
        compose.onNodeWithText("Non, j'attends").performClick()
        // The deposit is validated on the server side, and the screen must pick up the new status
        // by itself.
        ServeurApi.validerDepot(ServeurApi.depots.last { it.compteId == compte.id }.id)
        attendre("${fcfa(500)} ont été ajoutés sur ton portefeuille Roulette.")
        clic("Terminer"); attendre("Solde : ${fcfa(500)}")
        assertEquals(500, compte.soldeRoulette)
    }

    @Test
    fun dernierSmsOrange() {
        val t = System.currentTimeMillis()
        // 41 minutes old, just outside the 40-minute window, so nothing is returned.
        Appareil.recevoirSms("Trans ID: VIEUX 700 F", date = t - 41 * 60_000)
        assertNull(SmsInbox.dernierSmsOrange(app))                 // plus de 40 minutes
        Appareil.recevoirSms("Trans ID: BON 700 F", date = t - 60_000)
        // A newer message without a transaction ID is skipped, so the result is not simply the
        // latest SMS.
        Appareil.recevoirSms("Promo Orange : bonus 700 F", date = t - 1_000)
        assertEquals("Trans ID: BON 700 F", SmsInbox.dernierSmsOrange(app)?.texte)
        // Without READ_SMS the inbox is not read and the result is null.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_SMS)
        assertNull(SmsInbox.dernierSmsOrange(app))
    }

    @Test
    fun envoiSansServeurOuRefuse() {
        attendre("Accueil")
        // 999_999 matches no deposit, so the server refuses the first send.
        val inconnu = DepositStatus(999_999, "en_attente_paiement", 700, "1xbet", null, null, null, null, null, null)
        val messages = mutableListOf<String?>(); val envois = mutableListOf<Boolean>()
        // The first callback records the busy flag and the second records the message shown; each
        // call sets the flag true and then false, giving four entries for two calls.
        fun envoi() = runBlocking { envoyer(inconnu, { envois += it }, { messages += it }, "Trans ID: X 700", null) }
        envoi()
        // Serveur muet (verrou tenu) : la requête expire côté client.
        val (pris, fin) = CountDownLatch(1) to CountDownLatch(1)
        // The thread takes the ServeurApi monitor and keeps it until fin is released; pris.await
        // makes sure the lock is held before the second send starts.
        thread { synchronized(ServeurApi) { pris.countDown(); fin.await() } }.also { pris.await() }
        // The stalled server makes the client request time out; the lock is released only after
        // the send returns.
        envoi(); fin.countDown()
        assertEquals(listOf("Demande refusée (depot_introuvable).", "Connexion impossible. Réessaie."), messages)
        assertEquals(listOf(true, false, true, false), envois)
    }
}

/** Paiement d'un dépôt en attente : copie, composition, preuve SMS, suivi, annulation. */
class PaiementTest : DepotBase() {
    /**
     * Assigned in preparer, before the activity starts, so the deposit screen opens on this
     * default 700 deposit.
     */
    lateinit var d: Depot
    override fun preparer() { d = nouveauDepot() }

    private fun ouvrir() { onglet("Dépôt"); attendre(code(700)) }

    /** Le prochain appel (ACTION_CALL) lancé par l'application. */
    private fun appel(): Intent {
        // A var because it is assigned inside the waitUntil lambda.
        var i: Intent? = null
        compose.waitUntil(10_000) {
            // Drains the started-activity queue, discarding intents that are not ACTION_CALL,
            // until one is found.
            i = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CALL }; i != null
        }
        // The # of the code appears encoded as %23 in the tel: URI.
        assertEquals("tel:*144*2*1*70112233*700%23", i!!.data.toString())
        return i!!
    }

    @Test
    fun copierEtComposerApresPermission() {
        ouvrir()
        // With the permission denied, copying still works, and dialing must go through a
        // permission request.
        shadowOf(app).denyPermissions(CALL_PHONE)
        clic("📋  Copier le code")
        assertEquals(code(700), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        clic("📞  Composer maintenant")
        val req = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(CALL_PHONE), req.requestedPermissions.toList())
        // The permission is granted at the device level before the result is delivered, so the
        // app's own check passes.
        Appareil.autoriser(app, CALL_PHONE)
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED)) }
        // With a single SIM of that operator, slot 0 is used without asking.
        assertEquals(0, appel().getIntExtra("slot", -1))      // la seule SIM Orange
    }

    @Test
    fun deuxSimOrangePuisSimDuProfil() {
        // Two SIMs of the same operator make the app ask which one to use.
        Appareil.sims(app, Appareil.Sim(0, "Orange"), Appareil.Sim(1, "Orange"))
        ouvrir(); clic("📞  Composer maintenant")
        // The label "SIM 2" maps to slot index 1.
        attendre("Quelle SIM utiliser ?"); compose.onNodeWithText("· SIM 2", substring = true).performClick()
        assertEquals(1, appel().getIntExtra("slot", -1))
        // Once a SIM is saved in the profile it is used directly, and the chooser does not appear.
        runBlocking { session.definirSim(0) }; clic("📞  Composer maintenant")
        assertEquals(0, appel().getIntExtra("slot", -1))
        compose.onNodeWithText("Quelle SIM utiliser ?").assertDoesNotExist()
    }

    @Test
    fun jaiPayeEnvoieLeSmsPuisCredite() {
        ouvrir(); clic("J'ai payé — vérifier mon paiement")
        attendre("Je ne vois pas encore ton message", sousChaine = true)
        // The message reports 500 against 700 expected, so it is rejected as a mismatch.
        Appareil.recevoirSms("Transfert de 500 FCFA reussi. Trans ID: PA${d.id}", date = System.currentTimeMillis() - 2_000)
        clic("J'ai payé — vérifier mon paiement"); attendre("Le montant du message ne correspond pas : ${fcfa(700)} attendus.")
        // The matching message credits the deposit, which sets aDejaDepose and releases the
        // session.
        Appareil.recevoirSms("Transfert de 700 FCFA au 70112233 reussi. Trans ID: PB${d.id}")
        clic("J'ai payé — vérifier mon paiement"); attendre("Dépôt effectué !")
        compose.waitUntil(10_000) { runBlocking { session.aDejaDepose.first() } }   // le retrait s'ouvre
        assertNull(depotEnCours())
    }

    @Test
    fun suiviAideApresDeuxMinutesPuisExpiration() {
        ouvrir()
        // Opening a pending deposit starts SuiviDepotService.
        compose.waitUntil(10_000) { shadowOf(app).nextStartedService?.component?.className == SuiviDepotService::class.java.name }
        compose.onNodeWithText("n'arrive pas ?", substring = true).assertDoesNotExist()
        // 121 s is just past two minutes, when the help hint must appear.
        compose.mainClock.advanceTimeBy(121_000); attendre("n'arrive pas ?", sousChaine = true)
        // The server marks the deposit expired, and the screen reports it and releases it.
        ServeurApi.expirerDepot(d.id); attendre("Aucun paiement reçu dans le délai.")
        attendreDepotLibere()
    }

    @Test
    fun suiviValidationPuisRefus() {
        ouvrir()
        // The payment is shown as received, but the session keeps the deposit until a final
        // status.
        ServeurApi.statutDepot(d.id, "a_valider_admin"); attendre("Paiement reçu ✅")
        assertEquals(d.id, depotEnCours())
        // The rejection reason given to the server is shown on screen.
        ServeurApi.statutDepot(d.id, "rejete", "Compte bookmaker bloqué.")
        attendre("Compte bookmaker bloqué."); attendre("Dépôt non abouti")
        attendreDepotLibere()
    }

    @Test
    fun annulerAvecConfirmation() {
        ouvrir(); clic("Annuler ce dépôt", sous = true)
        attendre("Confirmer le remboursement ?"); compose.onNodeWithText("Non, j'attends").performClick()
        compose.onNodeWithText("Confirmer le remboursement ?").assertDoesNotExist()
        // The first dialog was dismissed; this second one is confirmed.
        clic("Annuler ce dépôt", sous = true)
        compose.onNodeWithText("Oui, faire le remboursement").performClick()
        attendre("Sur quel bookmaker veux-tu déposer ?")
        // The server stored the cancellation with the reason the app sent.
        assertEquals("annule" to "Remboursement demandé — déjà cédé", d.statut to d.motif)
        attendreDepotLibere()
    }

    @Test
    fun annulationRefuseeSiDejaCredite() {
        ouvrir(); ServeurApi.statutDepot(d.id, "a_valider_admin"); attendre("Paiement reçu ✅")
        clic("Annuler ce dépôt", sous = true)
        attendre("Confirmer le remboursement ?")
        // The clock is frozen so the screen does not see "depose" before the confirmation is sent;
        // the refusal must then come from the server.
        compose.mainClock.autoAdvance = false                  // l'écran ne relit pas le statut entre-temps
        ServeurApi.statutDepot(d.id, "depose")
        compose.onNodeWithText("Oui, faire le remboursement").performClick()
        attendreFige("Ce dépôt ne peut plus être annulé.")
    }

    @Test
    fun serviceTransmetLeSmsEtSArrete() {
        attendre("Accueil")
        // The session points at d before the service is built, so the service follows this
        // deposit.
        runBlocking { session.definirDepotEnCours(d.id) }
        // A matching SMS is already in the inbox when the service starts.
        Appareil.recevoirSms("Transfert de 700 FCFA au 70112233 reussi. Trans ID: PS${d.id}")
        // The service is built and started directly, outside the activity.
        val s = Robolectric.buildService(SuiviDepotService::class.java).create().startCommand(0, 1).get()
        assertEquals("Suivi de ton dépôt…", shadowOf(s).lastForegroundNotification.extras.getString("android.text"))
        // Each poll runs the main looper for one second, for up to 20 s, until the service has
        // stopped itself.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); shadowOf(s).isStoppedBySelf }
        assertEquals("depose", d.statut)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.last()
        assertEquals("✅ Dépôt effectué !", n.extras.getString("android.title"))
    }
}
