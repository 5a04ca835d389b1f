/*
 * Base class for screen tests: a RuleChain runs Preparation, then the session resource, then the
 * compose rule that launches MainActivity, so server and device stubs are set, the session is
 * written and preparer has run before the first screen. With `connecte` false the session stays
 * logged out. attendre waits in real time and dumps the semantics tree when the text never
 * appears.
 */
package com.mivilin.agentdepot

import android.app.Application
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.Compte
import stubs.Preparation
import stubs.ServeurApi
import stubs.creerCompte
import stubs.ouvrirSession
import java.util.concurrent.atomic.AtomicInteger

/** Base des tests d'écran : serveur local, appareil, session (compte neuf connecté ou non), puis MainActivity. */
@RunWith(AndroidJUnit4::class)
abstract class EcranTest(private val connecte: Boolean = true) {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Unique per test instance: a counter of 123 gives "70100123"; the counter starts from
     * nanoTime modulo 500000, so separate runs use different numbers.
     */
    val telephone = "70" + (100000 + numero.incrementAndGet()).toString().padStart(6, '0')
    lateinit var compte: Compte

    private val session = object : ExternalResource() {
        // Logs out and clears the token first, so nothing from an earlier test carries over.
        override fun before() = runBlocking {
            val s = SessionManager(app)
            s.deconnecter()
            RetrofitClient.token = null
            if (connecte) {
                compte = ServeurApi.creerCompte(telephone)
                s.sauvegarder(ServeurApi.ouvrirSession(compte), telephone, false)
            }
            // Runs after login and before the activity, so seeded state is there on first launch.
            preparer()
        }
    }

    /** Ce qu'un test met en place avant l'ouverture de l'application (compte, dépôt, …). */
    open fun preparer() {}

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val regles: RuleChain = RuleChain.outerRule(Preparation()).around(session).around(compose)

    /** Attend (temps réel, serveur compris) qu'un texte apparaisse. */
    fun attendre(texte: String, sousChaine: Boolean = false, ms: Long = 10_000) = try {
        compose.waitUntil(ms) { compose.onAllNodes(hasText(texte, substring = sousChaine)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // On timeout, prints every root's semantics tree so the failure shows what was on screen.
        throw AssertionError("« $texte » absent ; écran :\n" + compose.onAllNodes(isRoot()).let { r -> r.fetchSemanticsNodes().indices.joinToString("\n") { r[it].printToString() } }, e)
    }

    companion object { private val numero = AtomicInteger((System.nanoTime() % 500_000).toInt()) }
}
