/*
 * Hosts the app's Compose UI under a dark colour scheme and routes between a spinner, the auth
 * screen, an age gate and the home host. AppRoot reads the stored token once, copies it into the
 * shared RetrofitClient and derives the connected state from it. That state drives the age check
 * and the scheduling of periodic chat work. One logout lambda is shared by the home screen, the
 * age gate and RetrofitClient's unauthorised callback, so every way out of the session clears the
 * same state. A version check runs once and overlays an update dialog.
 */
package com.mivilin.agentdepot.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.mivilin.agentdepot.BuildConfig
import com.mivilin.agentdepot.chat.ChatStore
import com.mivilin.agentdepot.chat.ChatWorker
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.AppVersion
import com.mivilin.agentdepot.ui.screens.AgeGate
import com.mivilin.agentdepot.ui.screens.AuthScreen
import com.mivilin.agentdepot.ui.screens.HomeHost
import com.mivilin.agentdepot.ui.theme.AD

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Activité de lancement : le thème de l'application (couleurs AD) autour d'AppRoot. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = AD.orange, secondary = AD.gold, error = AD.red,
                    background = AD.bg, onBackground = AD.text,
                    surface = AD.surface, onSurface = AD.text,
                    surfaceVariant = AD.surface2, onSurfaceVariant = AD.muted,
                ),
            ) { Surface(Modifier.fillMaxSize(), color = AD.bg) { AppRoot() } }
        }
    }
}

/**
 * Point d'entrée unique : affiche l'authentification si aucun jeton n'est stocké,
 * sinon l'application principale.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val session = remember { SessionManager(context) }
    val scope = rememberCoroutineScope()

    // Charge l'état initial de session (null = en cours de lecture) et synchronise le jeton
    // dans le RetrofitClient partagé.
    val connecte = remember { mutableStateOf<Boolean?>(null) }
    // Only the first value of the token flow is read, so later token changes don't update
    // connecte; login flips it through onSuccess instead. The token is set on RetrofitClient
    // before connecte turns true, because the age check keyed on connecte then calls me().
    LaunchedEffect(Unit) {
        val jeton = session.token.first()
        RetrofitClient.token = jeton
        connecte.value = !jeton.isNullOrBlank()
    }

    // Déconnexion complète : annule+vide le chat, efface le jeton, retour à l'écran d'auth.
    val déconnexion: () -> Unit = {
        scope.launch {
            // Chat cancel and wipe run on IO with every exception swallowed, so a failure there
            // still lets the session be cleared below.
            withContext(Dispatchers.IO) {
                try {
                    ChatWorker.annuler(context)
                    ChatStore(context).effacerTout()
                } catch (e: Exception) { }
            }
            // Session first, then client token, then connecte false; the last step reruns the
            // effects keyed on connecte, which resets majeur to null.
            session.deconnecter()
            RetrofitClient.token = null
            connecte.value = false
        }
    }
    // Requête non autorisée → déconnexion propre (annule le chat inclus) au lieu d'un mur d'erreurs.
    DisposableEffect(Unit) {
        // Registered once per entry into the composition; onDispose removes the lambda so the
        // client stops holding a callback into a composition that has left.
        RetrofitClient.surNonAutorise = déconnexion
        onDispose { RetrofitClient.surNonAutorise = null }
    }

    // Porte majeure — connecté non majeur ⇒ blocage. null = vérification en cours.
    // Le flag est renvoyé par me() ; en cas d'erreur réseau on laisse passer
    // pour ne pas bloquer l'usage.
    // Vérifié à chaque changement de l'état connecté.
    val majeur = remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(connecte.value) {
        if (connecte.value != true) { majeur.value = null; return@LaunchedEffect }
        majeur.value = try {
            // Only an explicit false blocks access. A missing body or a null majeur still compares
            // as != false, so, for example, a bodiless error response lets the user through like a
            // network exception does.
            RetrofitClient.api.me().body()?.majeur != false
        } catch (e: Exception) { true }
    }

    // Mise à jour disponible (code serveur > code de cette build) — url vide ⇒ rien.
    val maj = remember { mutableStateOf<AppVersion?>(null) }
    LaunchedEffect(Unit) {
        try {
            RetrofitClient.api.appVersion().body()?.let {
                // Example: server code 12 against VERSION_CODE 11 with a non-blank url sets maj.
                // Equal codes, a lower code or a blank url leave it null. This runs once, whether
                // logged in or not.
                if (it.code > BuildConfig.VERSION_CODE && it.url.isNotBlank()) maj.value = it
            }
        } catch (e: Exception) { /* endpoint indisponible → aucune bannière de mise à jour */ }
    }

    // (Ré)arme le travail périodique "nouveaux messages" quand on est connecté.
    LaunchedEffect(connecte.value) {
        // This only schedules the work. Nothing here cancels it when connecte becomes false; only
        // the logout lambda calls annuler.
        if (connecte.value == true) ChatWorker.planifier(context)
    }

    // A nullable three-way switch: null while the token is being read, false for auth, and true
    // falls into the age check.
    when (connecte.value) {
        null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = AD.orange)
        }
        // onSuccess only flips connecte. The age check and worker scheduling then follow from the
        // effects keyed on it.
        false -> AuthScreen(
            session = session,
            onSuccess = { connecte.value = true },
        )
        else -> when (majeur.value) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AD.orange)
            }
            // Connecté mais non majeur ⇒ pas d'accès. "Se déconnecter" sort de la session.
            false -> AgeGate(onConfirme = { majeur.value = true }, onRefuse = déconnexion)
            else -> HomeHost(
                session = session,
                onDeconnexion = déconnexion,
            )
        }
    }

    // Dialogue de mise à jour au-dessus de toute l'app.
    DialogueMiseAJour(version = maj.value, plusTard = { maj.value = null })
}
