/*
 * Tests the community chat end to end against ServeurApi: opening the screen, publishing the key
 * pair, joining rooms, sending and receiving encrypted envelopes, key-change handling, reporting
 * and the background ChatWorker. AutreTelephone simulates extra devices, each with its own
 * account, session token and chat database file. It runs ChatRepo calls under its own token by
 * swapping RetrofitClient.token around each call. enAttente reads the envelopes still queued on
 * the server for a recipient, so tests can tell acknowledged messages from held ones. ChatRepoTest
 * drives ChatRepo directly without any screen.
 */
package com.mivilin.agentdepot

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.mivilin.agentdepot.chat.ChatCrypto
import com.mivilin.agentdepot.chat.ChatRepo
import com.mivilin.agentdepot.chat.ChatStore
import com.mivilin.agentdepot.chat.ChatWorker
import com.mivilin.agentdepot.chat.Coffre
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.SignalerRequest
import com.mivilin.agentdepot.ui.screens.jsonTexte
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Preparation
import stubs.ServeurApi
import stubs.creerCompte
import stubs.ouvrirSession
import java.io.File
import java.util.Base64

/** Un autre téléphone : son compte, sa propre base chat (autre fichier), son ChatRepo sous son jeton. */
private class AutreTelephone(app: Context, tel: String) {
    /**
     * Each instance registers its own server account for the given number, so two instances in one
     * test need distinct numbers.
     */
    val compte = ServeurApi.creerCompte(tel)
    /**
     * Session token for that account; it is only put on RetrofitClient inside agir.
     */
    private val jeton = ServeurApi.ouvrirSession(compte)
    /**
     * Returning the wrapper as its own application context means code that calls
     * applicationContext still gets the renamed database path, not the shared app database.
     */
    val repo = ChatRepo(object : ContextWrapper(app) {
        override fun getApplicationContext(): Context = this
        // Keeps the app's database directory but prefixes the file name with the phone number, in
        // the form tel-name, so each simulated phone has a separate chat store.
        override fun getDatabasePath(name: String) = File(app.getDatabasePath(name).parentFile, "$tel-$name")
    })
    /**
     * Runs a suspending block on this phone's ChatRepo and blocks until it returns, with this
     * phone's token installed for the duration.
     */
    fun <T> agir(bloc: suspend ChatRepo.() -> T): T {
        // The main test's token is saved first, and the finally restores it even when the block
        // throws, so the screen under test keeps its own session afterwards.
        val avant = RetrofitClient.token
        RetrofitClient.token = jeton
        try { return runBlocking { repo.bloc() } } finally { RetrofitClient.token = avant }
    }
    /** Ce que ce téléphone lit dans la dernière enveloppe qui lui est adressée. */
    fun lire(): String = enAttente(compte.id).last().let { e ->
        val d = { x: String? -> Base64.getDecoder().decode(x) }
        // Decodes every Base64 field of the newest envelope for this phone and opens it with this
        // phone's secret key. last() throws when nothing is queued, and the !! throws if ouvrir
        // yields null, so either case fails the calling test.
        String(ChatCrypto.ouvrir(d(e.chiffre), d(e.nonce), d(e.cle), d(e.nonce_cle), d(e.expediteur_cle), repo.store.cles()!!.secrete)!!)
    }
}

/**
 * Envelopes still held on the server for recipient id, in stored order, read under the ServeurApi
 * monitor like the other direct reads of its lists.
 */
private fun enAttente(id: Int) = synchronized(ServeurApi) { ServeurApi.enveloppes.filter { it.pour == id }.map { it.e } }

/** Communauté ouverte depuis l'accueil, sans rien de préparé : clé, salons, adhésion, FLAG_SECURE. */
class CommunauteTest : EcranTest() {
    /**
     * Fills vip with three member ids before the app starts; rejoindreUnSalon expects joining it
     * to be refused as full.
     */
    override fun preparer() { ServeurApi.membresSalons["vip"] = mutableSetOf(-1, -2, -3) }

    /**
     * Waits for the home tab, taps Communauté, then waits for the Général room so the room list is
     * loaded before the test acts.
     */
    private fun ouvrir() { attendre("Communauté"); compose.onNodeWithText("Communauté").performClick(); attendre("Général") }

    @Test
    fun ouvrirCreeEtPublieLaCleUneFois() {
        ouvrir()
        attendre("Pronos du jour")
        // Opening the community creates and publishes the key pair without blocking the screen, so
        // the test polls the account until a public key appears.
        compose.waitUntil(10_000) { compte.clePublique != null }
        val store = ChatStore(app)
        val cles = store.cles()!!
        val publiee = compte.clePublique
        // The published key must be the Base64 of the stored public half.
        assertArrayEquals(cles.publique, Base64.getDecoder().decode(publiee))
        // Reads the raw kv blob past ChatStore: decrypting it with Coffre must give the public key
        // followed by the secret key, so the pair is stored encrypted.
        val brut = store.readableDatabase.rawQuery("SELECT v FROM kv WHERE k='cles'", null).use { it.moveToFirst(); it.getBlob(0) }
        assertArrayEquals(cles.publique + cles.secrete, Coffre.dechiffrer(brut))
        // Une deuxième ouverture republie la même clé.
        compte.clePublique = null
        // With the key cleared on the server, a new ChatRepo.preparer returns null, meaning no
        // error, and republishes the same stored key instead of generating another.
        assertNull(runBlocking { ChatRepo(app).preparer() })
        assertEquals(publiee, compte.clePublique)
    }

    @Test
    fun rejoindreUnSalon() {
        ouvrir()
        // Index 0 is the general room's button; the user lands in the empty room and becomes a
        // server-side member of general.
        compose.onAllNodesWithText("Rejoindre")[0].performClick()
        attendre("← Salons")
        attendre("Aucun message pour l'instant.")
        assertTrue(compte.id in ServeurApi.membresSalons["general"]!!)
        compose.onNodeWithText("← Salons").performClick()
        attendre("Ouvrir")
        // Le salon « vip » est complet.
        compose.onAllNodesWithText("Rejoindre")[1].performScrollTo().performClick()
        // The screen reports the room as full and the account is not added to vip.
        attendre("Ce salon est complet.")
        assertFalse(compte.id in ServeurApi.membresSalons["vip"]!!)
    }

    @Test
    fun ecranSecuriseTantQuIlEstAffiche() {
        // Keeps only the FLAG_SECURE bit of the activity window, which stops screenshots and
        // screen capture while set.
        val flags = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        assertEquals(0, flags())
        ouvrir()
        assertTrue(flags() != 0)
        compose.onNodeWithText("Accueil").performClick()
        attendre("Parrainage")
        // Leaving for the home tab clears the flag again.
        assertEquals(0, flags())
    }
}

/** Salon « general » : moi, B et C (autres téléphones), qui m'ont écrit ; la clé de C a changé depuis. */
class SalonTest : EcranTest() {
    /**
     * Other phones in the general room, set up in preparer.
     */
    private lateinit var b: AutreTelephone
    private lateinit var c: AutreTelephone

    /**
     * Gives the main account a stored and published key pair, then has B and C prepare their own
     * keys and post one message each to general. The fingerprint memorised for C doesn't match C's
     * real key, so the main phone treats C's key as changed.
     */
    override fun preparer() {
        val cles = ChatCrypto.nouvellesCles()
        ChatStore(app).sauverCles(cles)
        compte.clePublique = Base64.getEncoder().encodeToString(cles.publique)
        // B and C reuse the test number with another two-digit prefix, so their accounts and
        // database files don't clash with the main phone's.
        b = AutreTelephone(app, "71" + telephone.drop(2))
        c = AutreTelephone(app, "72" + telephone.drop(2))
        ServeurApi.membresSalons["general"] = mutableSetOf(compte.id, b.compte.id, c.compte.id)
        // B posts before the screen opens, so its envelope is already waiting for the main phone.
        b.agir { preparer(); envoyer("general", jsonTexte("Salut de B")) }
        c.agir { preparer(); envoyer("general", jsonTexte("Message de C")) }
        ChatStore(app).memoriserEmpreinte(c.compte.id, "0000 0000 0000 0000")
    }

    private fun ouvrirSalon() {
        attendre("Communauté")
        compose.onNodeWithText("Communauté").performClick()
        attendre("Ouvrir")
        compose.onNodeWithText("Ouvrir").performClick()
        attendre("← Salons")
    }

    @Test
    fun envoyerUnMessage() {
        ouvrirSalon()
        // Targets the editable field labelled Message rather than any node showing that text.
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Bonjour la team")
        compose.onNodeWithText("Envoyer").performClick()
        // The send reaches B but is withheld from C because C's key changed, and the screen names
        // the member who was skipped.
        attendre("Non envoyé à : ${c.compte.pseudo} (clé modifiée : vérifie-la avec 🔑)")
        attendre("Bonjour la team")
        // B decrypts exactly the JSON the screen sent, and the stored ciphertext bytes don't
        // contain the plain word.
        assertEquals(jsonTexte("Bonjour la team"), b.lire())
        assertFalse("Bonjour" in String(Base64.getDecoder().decode(enAttente(b.compte.id).last().chiffre), Charsets.ISO_8859_1))
        // No envelope from the main account was queued for C.
        assertTrue(enAttente(c.compte.id).none { it.expediteur_id == compte.id })
    }

    @Test
    fun recevoirLesMessages() {
        ouvrirSalon()
        attendre("Salut de B")
        attendre(b.compte.pseudo + " · ", sousChaine = true)
        // Celui de C (clé changée) est retenu : ni affiché ni acquitté.
        assertEquals(0, compose.onAllNodesWithText("Message de C").fetchSemanticsNodes().size)
        // C's message is held: not shown, and left on the server as the only unacknowledged
        // envelope, while B's was acknowledged and removed.
        assertEquals(listOf(c.compte.id), enAttente(compte.id).map { it.expediteur_id })
    }

    @Test
    fun empreintesEtCleChangee() {
        ouvrirSalon()
        compose.onNodeWithText("🔑").performClick()
        attendre("Ta clé")
        // The key dialog lists the fingerprints of all three keys, and exactly one entry is
        // flagged as changed.
        attendre(ChatCrypto.empreinte(ChatStore(app).cles()!!.publique))
        attendre(ChatCrypto.empreinte(b.repo.store.cles()!!.publique))
        attendre(ChatCrypto.empreinte(c.repo.store.cles()!!.publique))
        assertEquals(1, compose.onAllNodesWithText("⚠ Cette clé a changé", substring = true).fetchSemanticsNodes().size)
        // Approving C's key removes the warning; the test waits for that before closing, then C's
        // held message appears within 15 s.
        compose.onNodeWithText("La connaître et l'approuver désormais").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("⚠ Cette clé a changé", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Fermer").performClick()
        // Acceptée : son message retenu est relevé au tour suivant.
        attendre("Message de C", ms = 15_000)
    }

    @Test
    fun signalerUnMessage() {
        ouvrirSalon()
        attendre("Salut de B")
        // A long press on a message opens the report confirmation.
        compose.onNodeWithText("Salut de B").performTouchInput { longClick() }
        attendre("Signaler ce message ?")
        compose.onNodeWithText("Signaler").performClick()
        attendre("Message signalé. Merci.")
        // The server must hold a report by the main account naming the room, B's id and the
        // reported text.
        assertEquals(SignalerRequest("general", b.compte.id, "Salut de B"),
            synchronized(ServeurApi) { ServeurApi.signalements.last { it.par == compte.id }.demande })
    }

    @Test
    fun partagerUnCouponIa() {
        ouvrirSalon()
        compose.onNodeWithText("🤖").performClick()               // vrai toucher : hors des boutons vocaux
        attendre("🤖 Coupon sécurité")
        compose.onNodeWithText("🤖 Coupon sécurité").performClick()
        attendre("• Real Madrid - Séville : Victoire Real Madrid")
        attendre("Code coupon : GX7K2P")
        // The coupon travels as JSON carrying its code, which B can decrypt.
        assertTrue(b.lire().contains("\"code\":\"GX7K2P\""))
    }

    @Test
    fun chatWorkerReleveEtNotifie() {
        // Robolectric shadow of the notification manager, used to count what the worker posts.
        val notifs = shadowOf(app.getSystemService(NotificationManager::class.java))
        val session = SessionManager(app)
        // Takes the saved token and then logs out, so the first worker run has no session.
        val jeton = runBlocking { session.token.first().also { session.deconnecter() } }!!
        fun travail() = runBlocking { TestListenableWorkerBuilder<ChatWorker>(app).build().doWork() }
        // With no session the worker still succeeds but posts nothing, and both envelopes stay
        // queued.
        assertEquals(ListenableWorker.Result.success(), travail())
        assertEquals(0, notifs.allNotifications.size)
        assertEquals(2, enAttente(compte.id).size)
        // Restores the session; the second run takes B's message and posts a single notification,
        // while C's stays held on the server.
        runBlocking { session.sauvegarder(jeton, telephone, false) }
        assertEquals(ListenableWorker.Result.success(), travail())
        val n = notifs.allNotifications.single().extras
        assertEquals("💬 Communauté / 1 nouveau message", "${n.getCharSequence(Notification.EXTRA_TITLE)} / ${n.getCharSequence(Notification.EXTRA_TEXT)}")
        assertEquals(listOf(c.compte.id), enAttente(compte.id).map { it.expediteur_id })
    }
}

/** ChatRepo sans écran : deux téléphones qui s'écrivent (base locale chiffrée), envois refusés. */
@RunWith(AndroidJUnit4::class)
class ChatRepoTest {
    @get:Rule val preparation = Preparation()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Number made of 73 and the last six digits of nanoTime, so it varies between runs; the second
     * phone swaps the prefix to 74.
     */
    private val tel = "73" + System.nanoTime().toString().takeLast(6)

    @Test
    fun deuxTelephonesSEcrivent() {
        val a = AutreTelephone(app, tel)
        val b = AutreTelephone(app, "74" + tel.drop(2))
        ServeurApi.membresSalons["pronos"] = mutableSetOf(a.compte.id, b.compte.id)
        // Both phones publish keys before any send, so each can encrypt to the other.
        a.agir { preparer() }; b.agir { preparer() }
        // envoyer returns null on success and a message string on refusal; recevoir returns how
        // many messages were taken in.
        assertNull(a.agir { envoyer("pronos", jsonTexte("ping")) })
        assertEquals(1, b.agir { recevoir() })
        assertNull(b.agir { envoyer("pronos", jsonTexte("pong")) })
        assertEquals(1, a.agir { recevoir() })
        // The store lists newest first and marks the phone's own messages with mien, so pong from
        // B comes before A's ping.
        assertEquals(listOf(jsonTexte("pong") to false, jsonTexte("ping") to true), a.repo.store.liste("pronos").map { it.json to it.mien })
        // Stored contents are checked raw: the plaintext must not appear, so the local table holds
        // encrypted content.
        a.repo.store.readableDatabase.rawQuery("SELECT contenu FROM messages", null).use { c ->
            while (c.moveToNext()) assertFalse("pong" in String(c.getBlob(0), Charsets.ISO_8859_1))
        }
        // B réinstalle (nouvelle clé) : son message est retenu chez A jusqu'à ce qu'A l'accepte.
        b.agir { store.effacerTout(); preparer(); envoyer("pronos", jsonTexte("re")) }
        // After B wipes its store and prepares a new key, A takes nothing in, lists B among
        // changed keys and leaves the envelope queued.
        assertEquals(0, a.agir { recevoir() })
        assertTrue(b.compte.id in a.repo.changees)
        assertEquals(1, enAttente(a.compte.id).size)
        // Refreshes the room's members with force = true, then accepts B's new key, after which
        // the held message is received.
        a.agir { membres("pronos", force = true); accepter("pronos", b.compte.id) }
        assertEquals(1, a.agir { recevoir() })
        assertEquals(jsonTexte("re"), a.repo.store.liste("pronos").first().json)
        // Every envelope has been acknowledged, so both queues are empty.
        assertTrue(enAttente(a.compte.id).isEmpty() && enAttente(b.compte.id).isEmpty())
    }

    @Test
    fun envoisRefuses() {
        val a = AutreTelephone(app, tel)
        ServeurApi.membresSalons["vip"] = mutableSetOf(a.compte.id)
        a.agir { preparer() }
        // A text of 651 copies of é is refused as too long.
        assertEquals("Message trop long.", a.agir { envoyer("vip", "é".repeat(651)) })
        // With A alone in vip the send is refused.
        assertEquals("Personne d'autre n'est dans ce salon pour le moment.", a.agir { envoyer("vip", jsonTexte("seul")) })
        val b = AutreTelephone(app, "74" + tel.drop(2))
        b.agir { preparer() }
        ServeurApi.membresSalons["vip"]!! += b.compte.id
        // Once the account is no longer adult, sends are refused, and none of the refused attempts
        // was stored locally.
        a.compte.majeur = false
        assertEquals("Tu ne peux pas écrire dans la communauté.", a.agir { envoyer("vip", jsonTexte("refusé")) })
        assertTrue(a.repo.store.liste("vip").isEmpty())
    }
}
