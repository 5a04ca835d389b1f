/*
 * Renders the profile screen. It reads the phone number, the deposit flag and the chosen SIM slot
 * as flows from SessionManager, and fetches account state from the server's me() endpoint on first
 * composition. Two separate LaunchedEffect blocks each call me(). One pushes the deposit flag into
 * the session, and the other keeps WhatsApp verification in local state. The WhatsApp card fires a
 * VIEW intent for the link from whatsappStatut() and lets the user re-query me(); the SIM choice
 * goes through session.definirSim and comes back through the slot flow.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.BuildConfig
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.components.HeroHeader
import com.mivilin.agentdepot.ui.theme.AD
import kotlinx.coroutines.launch

@Composable
fun ProfilScreen(session: SessionManager, onDeconnexion: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial values are shown until each flow first emits; tel is still null-guarded when
    // displayed below.
    val tel by session.telephone.collectAsState(initial = "")
    val aDepose by session.aDejaDepose.collectAsState(initial = false)
    // A slot of -1 stands for automatic selection and matches the first radio option built below.
    val slot by session.simSlot.collectAsState(initial = -1)
    // Because remember has no keys, the SIM list is read once while the screen stays composed and
    // is not refreshed if SIMs change meanwhile.
    val sims = remember { UssdDialer.sims(context) }

    // Synchroniser l'indicateur "déjà déposé" depuis le serveur au démarrage
    LaunchedEffect(Unit) {
        try {
            // A null body makes the effect end silently, and any exception is swallowed, so the
            // session keeps whatever deposit flag it already held.
            val me = RetrofitClient.api.me().body() ?: return@LaunchedEffect
            session.majADejaDepose(me.a_deja_depose)
        } catch (_: Exception) {}
    }

    // État de vérification WhatsApp (lu depuis le serveur)
    var waVerifie by remember { mutableStateOf<Boolean?>(null) }
    var waMsg by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // On failure waVerifie stays null, which the card treats the same as unverified.
        try { waVerifie = RetrofitClient.api.me().body()?.whatsapp_verifie } catch (_: Exception) {}
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        HeroHeader(sous = "Mon compte", titre = "PROFIL")

        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Carte {
                Text("Numéro", color = AD.muted, fontSize = 12.sp)
                Text(tel ?: "", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
                Text("Retraits", color = AD.muted, fontSize = 12.sp)
                Text(
                    if (aDepose) "✅ Autorisés (dépôt déjà effectué)"
                    else "🔒 Disponibles après ton premier dépôt"
                )
            }

            // Notifications WhatsApp (vérification du numéro)
            Carte {
                Text("Notifications WhatsApp", fontWeight = FontWeight.Bold)
                // Only an explicit true shows the verified text, so both null and false fall into
                // the else branch.
                if (waVerifie == true) {
                    Text(
                        "✅ Numéro vérifié. Tu reçois aussi tes confirmations sur WhatsApp.",
                        color = AD.pitch, fontSize = 13.sp
                    )
                } else {
                    Text(
                        "Écris un message à notre robot depuis ton numéro WhatsApp : " +
                            "ton numéro est vérifié et tu es prévenu là-bas dès qu'un dépôt " +
                            "est validé. Le robot ne t'écrit jamais en premier.",
                        color = AD.muted, fontSize = 12.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    GrosBouton("Vérifier mon numéro", onClick = {
                        scope.launch {
                            try {
                                val lien = RetrofitClient.api.whatsappStatut().body()?.lien
                                if (lien != null) {
                                    // If no app can handle the link, the resulting exception is
                                    // caught below and reported as "Connexion impossible.".
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(lien))
                                    )
                                } else {
                                    waMsg = "Le robot WhatsApp n'est pas disponible pour le moment."
                                }
                            } catch (e: Exception) {
                                waMsg = "Connexion impossible."
                            }
                        }
                    })
                    // Refreshing only updates waVerifie and leaves any earlier waMsg on screen;
                    // once the flag reads true, this whole branch disappears.
                    TextButton(onClick = {
                        scope.launch {
                            try { waVerifie = RetrofitClient.api.me().body()?.whatsapp_verifie }
                            catch (_: Exception) {}
                        }
                    }) { Text("J'ai envoyé le message — actualiser") }
                    waMsg?.let { Text(it, color = AD.gold, fontSize = 12.sp) }
                }
            }

            // Sélection de la SIM Orange Money (dual SIM)
            if (sims.size > 1) {
                Carte {
                    Text("SIM utilisée pour payer", fontWeight = FontWeight.Bold)
                    Text(
                        "Choisis la SIM sur laquelle ton compte Orange Money est actif.",
                        color = AD.muted, fontSize = 12.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // With SIMs in slots 0 and 1, this gives the options -1, 0 and 1, labelled
                    // Automatique, "SIM 1 — …" and "SIM 2 — …", since slot + 1 produces a 1-based
                    // label.
                    val options = listOf(-1 to "Automatique (SIM Orange si détectée)") +
                        sims.map { it.slot to "SIM ${it.slot + 1} — ${it.operateur}" }
                    options.forEach { (value, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = slot == value,
                                onClick = { scope.launch { session.definirSim(value) } },
                                colors = RadioButtonDefaults.colors(selectedColor = AD.orange)
                            )
                            Text(label, fontSize = 14.sp)
                        }
                    }
                }
            }

            // Clearing the session and navigating away are left to the caller's onDeconnexion.
            GrosBouton("Se déconnecter", onClick = onDeconnexion, secondaire = true)
            Text(
                "Goal Express ${BuildConfig.VERSION_NAME}",
                color = AD.muted,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }
    }
}
