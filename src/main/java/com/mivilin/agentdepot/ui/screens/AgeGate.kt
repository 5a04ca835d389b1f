/*
 * Shows an 18+ confirmation screen whose button posts MajeurRequest(true) through
 * RetrofitClient.api.majeur and calls onConfirme only when that response is successful. Three
 * remembered state values drive it: the checkbox flag, a loading flag that disables the button
 * while a request runs, and an optional error text shown under the card. The request runs in a
 * coroutine scope tied to the composition, and failures set an error message instead of
 * navigating. The refuse button calls onRefuse directly, without any network call.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.MajeurRequest
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.theme.AD
import kotlinx.coroutines.launch

/**
 * Garde d'âge (18+). La déclaration est enregistrée côté serveur avant
 * d'appeler onConfirme.
 */
@Composable
fun AgeGate(onConfirme: () -> Unit, onRefuse: () -> Unit) {
    // Starts false, so the button stays disabled until the box is ticked; plain remember keeps it
    // across recompositions only.
    var coche by remember { mutableStateOf(false) }
    // True while the request is in flight; it both relabels and disables the button, so a second
    // tap cannot send a duplicate request.
    var charge by remember { mutableStateOf(false) }
    // Null means nothing is shown; each new attempt clears it before sending.
    var erreur by remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when AgeGate leaves the composition.
    val scope = rememberCoroutineScope()

    // verticalScroll keeps the text and both buttons reachable when the screen is too short to
    // show them all.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("🔞", fontSize = 56.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(10.dp))
        Text(
            "Réservé aux personnes majeures",
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Les paris sportifs et les jeux d'argent sont interdits aux moins de 18 ans. " +
                "Pour continuer à utiliser Goal Express, confirme ton âge.",
            color = AD.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(22.dp))

        Carte {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = coche,
                    onCheckedChange = { coche = it },
                    colors = CheckboxDefaults.colors(checkedColor = AD.orange)
                )
                Text("Je déclare avoir 18 ans ou plus.", fontWeight = FontWeight.Bold)
            }
        }

        erreur?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = AD.red, fontSize = 13.sp)
        }

        Spacer(Modifier.height(16.dp))
        // Enabled only when checked and idle, for example checked and loading gives a disabled
        // "Patiente…" button.
        GrosBouton(
            texte = if (charge) "Patiente…" else "Continuer",
            actif = coche && !charge,
            onClick = {
                charge = true
                erreur = null
                scope.launch {
                    try {
                        // The declaration is always sent as true; only a 2xx response counts as
                        // success, and any other status keeps the user here with a retry message.
                        val r = RetrofitClient.api.majeur(MajeurRequest(true))
                        if (r.isSuccessful) onConfirme()
                        else erreur = "Impossible d'enregistrer ta déclaration. Réessaie."
                    } catch (e: Exception) {
                        // Any thrown exception, such as a network failure, lands here instead of
                        // reaching onConfirme.
                        erreur = "Connexion impossible. Vérifie ton réseau."
                    } finally {
                        // Runs on success, failure and exception alike, so the button never stays
                        // stuck in its loading state.
                        charge = false
                    }
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        // Refusing records nothing on the server and leaves the decision to the caller.
        TextButton(onClick = onRefuse, modifier = Modifier.fillMaxWidth()) {
            Text("Je ne suis pas encore majeur")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Cette déclaration est enregistrée avec la date de confirmation. " +
                "Fournir une fausse déclaration est de ta seule responsabilité.",
            color = AD.muted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}
