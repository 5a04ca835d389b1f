package com.mivilin.agentdepot

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.mivilin.agentdepot.data.SessionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.ServeurApi
import stubs.creerCompte

/** Écran d'accueil non connecté : connexion et inscription. */
class ConnexionTest : EcranTest(connecte = false) {

    private fun saisir(libelle: String, texte: String) =
        compose.onNode(hasSetTextAction() and hasText(libelle)).performTextInput(texte)

    @Test
    fun ouvreSurLaConnexion() {
        attendre("Me connecter")
        compose.onNodeWithText("Connexion").assertExists()
        compose.onNodeWithText("Inscription").assertExists()
    }

    @Test
    fun seConnecterOuvreLAccueil() {
        ServeurApi.creerCompte(telephone, "secret1")
        attendre("Me connecter")
        saisir("Numéro de téléphone", telephone)
        saisir("Mot de passe", "secret1")
        compose.onNodeWithText("Me connecter").performClick()
        attendre("BIENVENUE 👋")
        assertEquals(telephone, runBlocking { SessionManager(app).telephone.first() })
    }
}
