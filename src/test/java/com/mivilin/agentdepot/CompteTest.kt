/*
 * UI tests for account flows: login and signup with validation, reopening a saved session, logout
 * by button or after the server drops the session, the age gate, optional and mandatory app
 * updates, and the profile screen with two SIMs. Small EcranTest extensions type into labelled
 * fields, click after scrolling where possible, collect started activities from the Robolectric
 * shadow and wait for a view intent. Tests change ServeurApi state directly, then check both the
 * screen and what SessionManager, ChatStore or WorkManager retained.
 */
package com.mivilin.agentdepot

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mivilin.agentdepot.chat.ChatStore
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.ui.MiseAJour
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Appareil
import stubs.ServeurApi
import stubs.creerCompte
import stubs.sha256Hex
import java.io.File

/**
 * Finds the editable field whose text matches the label, clears it when asked, then types.
 */
private fun EcranTest.saisir(libelle: String, texte: String, vider: Boolean = false) =
    compose.onNode(hasSetTextAction() and hasText(libelle)).apply { if (vider) performTextClearance() }.performTextInput(texte)
/**
 * Scrolls the node into view when it sits in a scrollable container; runCatching ignores the
 * failure when it doesn't, and the click happens either way.
 */
private fun EcranTest.cliquer(texte: String, sousChaine: Boolean = false) =
    compose.onNodeWithText(texte, substring = sousChaine).apply { runCatching { performScrollTo() } }.performClick()
/** Les activités lancées jusqu'ici (demande de permissions comprise), dans l'ordre. */
private fun EcranTest.lancees() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
/** Attend l'intent ACTION_VIEW que l'application confie au système. */
private fun EcranTest.vue(): Intent {
    var i: Intent? = null
    // Each lancees call drains Robolectric's started-activity queue, so once a view intent is
    // found it is kept in i and not searched for again.
    compose.waitUntil(15_000) { i = i ?: lancees().firstOrNull { it.action == Intent.ACTION_VIEW }; i != null }
    return i!!
}
/**
 * Current saved session token, which is null after a logout or a refused login.
 */
private fun EcranTest.jeton() = runBlocking { SessionManager(app).token.first() }

/** Écran d'accueil non connecté : connexion et inscription. */
class ConnexionTest : EcranTest(connecte = false) {

    @Test
    fun ouvreSurLaConnexion() {
        attendre("Me connecter")
        compose.onNodeWithText("Connexion").assertExists()
        compose.onNodeWithText("Inscription").assertExists()
    }

    @Test
    fun seConnecterOuvreLAccueil() {
        // Creates the account on the server with a known password before the form is used.
        ServeurApi.creerCompte(telephone, "secret1")
        attendre("Me connecter")
        saisir("Numéro de téléphone", telephone)
        saisir("Mot de passe", "secret1")
        compose.onNodeWithText("Me connecter").performClick()
        attendre("BIENVENUE 👋")
        // A successful login also saves the phone number in the session.
        assertEquals(telephone, runBlocking { SessionManager(app).telephone.first() })
    }

    @Test
    fun connexionRefusee() {
        ServeurApi.creerCompte(telephone, "secret1")
        attendre("Me connecter")
        // Submitting the empty form shows the missing-fields message.
        cliquer("Me connecter")
        attendre("Entre ton numéro et ton mot de passe.")
        // An unknown number, then the right number with a wrong password, each give their own
        // message, and no token is saved.
        saisir("Numéro de téléphone", "71" + telephone.drop(2))
        saisir("Mot de passe", "secret1")
        cliquer("Me connecter")
        attendre("Aucun compte avec ce numéro. Inscris-toi.")
        saisir("Numéro de téléphone", telephone, vider = true)
        saisir("Mot de passe", "faux99", vider = true)
        cliquer("Me connecter")
        attendre("Mot de passe incorrect.")
        assertNull(jeton())
    }

    @Test
    fun sInscrireAvecUnCodeDeParrain() {
        // Sponsor account whose code is Q followed by the last five digits of the test number.
        val parrain = ServeurApi.creerCompte("72" + telephone.drop(2)).apply { codeParrain = "Q" + telephone.takeLast(5) }
        attendre("Me connecter")
        cliquer("Inscription")
        saisir("Numéro de téléphone", telephone)
        saisir("Mot de passe", "secret1")
        // Majuscules, lettres et chiffres seulement, 8 au plus.
        saisir("Code de parrainage (facultatif)", "q1-2 345xyz")
        // The field filters input as it is typed: letters go upper case, dashes and spaces are
        // dropped and the text is cut to 8 characters, so q1-2 345xyz shows as Q12345XY.
        compose.onNode(hasSetTextAction() and hasText("Code de parrainage (facultatif)")).assert(hasText("Q12345XY"))
        // Retypes the code in lower case with dashes every two digits, e.g. q12-34-5, which the
        // filter turns back into Q12345, the sponsor's code.
        saisir("Code de parrainage (facultatif)", "q" + telephone.takeLast(5).chunked(2).joinToString("-"), vider = true)
        // The adult declaration checkbox is matched by part of its label.
        cliquer("Je déclare avoir 18 ans", sousChaine = true)
        cliquer("Créer mon compte")
        attendre("BIENVENUE 👋")
        // Signup must link the new account to the sponsor.
        assertEquals(parrain.id, ServeurApi.compte(telephone)!!.parrainId)
        assertEquals(telephone, runBlocking { SessionManager(app).telephone.first() })
    }

    @Test
    fun inscriptionRefusee() {
        attendre("Me connecter")
        cliquer("Inscription")
        saisir("Numéro de téléphone", telephone)
        // Checks come in this order: missing adult declaration, then password length, then the
        // server's refusal of a number already in use.
        saisir("Mot de passe", "abc")
        cliquer("Créer mon compte")
        attendre("Tu dois déclarer avoir 18 ans ou plus pour créer un compte.")
        cliquer("Je déclare avoir 18 ans", sousChaine = true)
        cliquer("Créer mon compte")
        attendre("Mot de passe trop court (6 caractères minimum).")
        // The account is only created now, so the third submit reaches the duplicate-number check.
        ServeurApi.creerCompte(telephone)
        saisir("Mot de passe", "secret1", vider = true)
        cliquer("Créer mon compte")
        attendre("Ce numéro a déjà un compte. Connecte-toi.")
        assertNull(jeton())
    }
}

/** Compte connecté : session rouverte, déconnexion (bouton ou 401). */
class SessionTest : EcranTest() {

    @Test
    fun rouvrirAvecUnJetonSauteLaConnexion() {
        // A token saved before launch makes the app open straight on the home screen.
        attendre("BIENVENUE 👋")
        compose.onNodeWithText("Me connecter").assertDoesNotExist()
    }

    /**
     * Work infos of the unique chat_sync work, fetched synchronously.
     */
    private fun chatSync() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("chat_sync").get()

    /**
     * Waits for the login to enqueue chat_sync and stores one vip message, so the logout checks
     * can see both being cleared.
     */
    private fun preparerChat() {
        attendre("BIENVENUE 👋")
        compose.waitUntil(10_000) { chatSync().any { it.state == WorkInfo.State.ENQUEUED } }
        ChatStore(app).ajouter("vip", 1, 1, 1L, false, "{}")
        assertEquals(1, ChatStore(app).liste("vip").size)
    }

    /**
     * Logout must return to login, drop the token, empty the chat store and cancel chat_sync.
     */
    private fun verifierDeconnecte() {
        attendre("Me connecter")
        assertNull(jeton())
        assertTrue(ChatStore(app).liste("vip").isEmpty())
        assertTrue(chatSync().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun seDeconnecterDepuisMonCompte() {
        preparerChat()
        cliquer("Plus"); cliquer("Mon compte")
        cliquer("Se déconnecter")
        verifierDeconnecte()
    }

    @Test
    fun sessionRefuseeParLeServeurDeconnecte() {
        preparerChat()
        cliquer("Plus")
        attendre("Mon compte")
        // Removes every server session of this account, so the app's token is no longer known to
        // the server.
        synchronized(ServeurApi) { ServeurApi.sessions.values.removeAll { it == compte.id } }
        cliquer("Mon compte")    // l'écran lit me() : 401
        verifierDeconnecte()
    }
}

/** Compte dont le serveur ne connaît pas la majorité : la garde d'âge. */
class AgeGateTest : EcranTest() {
    /**
     * The server reports the account as not adult, which shows the age gate.
     */
    override fun preparer() { compte.majeur = false }

    @Test
    fun confirmerSaMajoriteOuvreLAccueil() {
        attendre("Réservé aux personnes majeures")
        // Continuer stays disabled until the toggle is checked.
        compose.onNodeWithText("Continuer").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        cliquer("Continuer")
        attendre("BIENVENUE 👋")
        // Confirming updates the flag on the server.
        assertTrue(compte.majeur)
    }

    @Test
    fun refuserDeconnecte() {
        attendre("Réservé aux personnes majeures")
        // Refusing logs out and leaves the server flag false.
        cliquer("Je ne suis pas encore majeur")
        attendre("Me connecter")
        assertNull(jeton())
        assertFalse(compte.majeur)
    }
}

/** Version 11 publiée : mise à jour facultative. */
class MiseAJourTest : EcranTest() {
    override fun preparer() {
        // Publishes version 11 on ServeurApi and allows package installs, so the prompt can go on
        // to install.
        ServeurApi.definirVersion(11, notes = "Corrections.")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /**
     * ServeurApi is a singleton whose state lasts beyond one test, so version 10 is restored after
     * each test.
     */
    @After fun remettre() = ServeurApi.definirVersion(10, "2.0.1", sha256 = null)

    @Test
    fun mettreAJourInstalleLeFichierVerifie() {
        // Waits up to 20 s for the prompt; an optional update also offers Plus tard.
        attendre("Nouvelle version 2.1.11", ms = 20_000)
        compose.onNodeWithText("Plus tard").assertExists()
        cliquer("Mettre à jour")
        // The install is handed to the system as a view intent on a FileProvider content URI for
        // the cached APK with read permission granted, and the file holds the served content.
        val i = vue()
        assertEquals("content://com.mivilin.agentdepot.fileprovider/maj/mise_a_jour.apk", i.data.toString())
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("APK Goal Express 11", File(app.cacheDir, "maj/mise_a_jour.apk").readText())
    }

    @Test
    fun telechargementAvecProgression() {
        // Collects progress callbacks, which must end at 100 and never decrease.
        val progres = mutableListOf<Int>()
        val f = runBlocking {
            MiseAJour.telecharger(app, ServeurApi.racine + "/telechargements/goal-express-11.apk") { progres += it }
        }!!
        assertEquals(100, progres.last())
        assertEquals(progres.sorted(), progres)
        // verifier accepts the expected hash with a leading space and in upper-case hex.
        assertTrue(MiseAJour.verifier(f, " " + sha256Hex("APK Goal Express 11".toByteArray()).uppercase()))
        // An unknown download path yields null.
        assertNull(runBlocking { MiseAJour.telecharger(app, ServeurApi.racine + "/telechargements/autre.apk") {} })
    }
}

/** Version obligatoire (min_code 11) dont le fichier ne correspond pas à l'empreinte publiée. */
class MiseAJourObligatoireTest : EcranTest() {
    override fun preparer() {
        // min_code 11 makes version 12 mandatory, and the published hash doesn't match the served
        // file.
        ServeurApi.definirVersion(12, minCode = 11, sha256 = "0".repeat(64))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun remettre() = ServeurApi.definirVersion(10, "2.0.1", sha256 = null)

    @Test
    fun fichierCorrompuSupprimeEtNonInstalle() {
        attendre("obligatoire", sousChaine = true)
        // A mandatory update offers no Plus tard.
        compose.onNodeWithText("Plus tard").assertDoesNotExist()
        cliquer("Mettre à jour")
        // On hash mismatch the error and a retry are shown, the file is deleted and no install
        // intent is started.
        attendre("Le fichier téléchargé est corrompu ou a été modifié : installation annulée.", ms = 15_000)
        attendre("Réessayer")
        assertFalse(File(app.cacheDir, "maj/mise_a_jour.apk").exists())
        assertTrue(lancees().none { it.action == Intent.ACTION_VIEW })
    }
}

/** Mon compte avec deux SIM : numéro, vérification WhatsApp, SIM de paiement. */
class ProfilTest : EcranTest() {
    /**
     * The device reports two SIMs, in slots 0 and 1, with their carrier names.
     */
    override fun preparer() = Appareil.sims(app, Appareil.Sim(0, "Orange"), Appareil.Sim(1, "Moov"))

    @Test
    fun profilWhatsappEtSim() {
        attendre("BIENVENUE 👋")
        cliquer("Plus"); cliquer("Mon compte")
        attendre(telephone)
        cliquer("Vérifier mon numéro")
        val i = vue()
        // The verification link opens wa.me with a prefilled message ending in the account's
        // verification code.
        assertTrue(i.data.toString(), i.data.toString().startsWith("https://wa.me/") && i.data.toString().endsWith("VERIFIER%20${compte.codeWa}"))
        // Marks the number as verified on the server; refreshing then shows it.
        ServeurApi.verifierWhatsapp(telephone)
        cliquer("J'ai envoyé le message — actualiser")
        attendre("✅ Numéro vérifié", sousChaine = true)
        attendre("SIM 2 — Moov", sousChaine = true)
        // Taps the third radio button and waits until the session stores SIM slot 1.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { SessionManager(app).simSlot.first() } == 1 }
    }
}
