/*
 * Helpers for the deposit payment step: envoyer sends the SMS text for a deposit to the server and
 * turns the response into a message for the user, composer starts deposit tracking and dials a
 * USSD code, and Attente draws a waiting card. envoyer brackets its network call with envoi(true)
 * and envoi(false) so callers can show a busy state. composer reads the saved SIM slot once and
 * either dials directly or leaves the choice to simChoisie. Attente keeps no state and only lays
 * out a spinner, a title and a text.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.data.model.SmsRequest
import com.mivilin.agentdepot.suivi.SuiviDepotService
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD
import kotlinx.coroutines.flow.first

// Sends the payment SMS to the server and hands the user-facing outcome to [message].
internal suspend fun envoyer(
    status: DepositStatus,
    envoi: (Boolean) -> Unit,
    message: (String?) -> Unit,
    texte: String,
    expediteur: String?,
) {
    // Raised before the request so the caller can block a second send; the finally block lowers it
    // on every exit path.
    envoi(true)
    try {
        val response = RetrofitClient.api.envoyerSms(status.id, SmsRequest(texte, expediteur))
        val body = response.body()
        // Branch order matters: a body with ok = true wins even if it also carries a motif, and a
        // motif is shown exactly as the server sent it.
        message(when {
            body?.ok == true -> "Paiement détecté ✅ Ton dépôt est en cours de traitement."
            body?.motif != null -> body.motif
            else -> erreurApi(response)?.error?.let { "Demande refusée ($it)." } ?: "Message non accepté."
        })
    } catch (e: Exception) {
        // Any exception thrown in the try block, such as a failed network call, ends here as one
        // retry message instead of propagating to the caller.
        message("Connexion impossible. Réessaie.")
    } finally {
        envoi(false)
    }
}

// Dials the USSD code; asks the user to pick a SIM when none is saved and several Orange SIMs exist.
internal suspend fun composer(
    context: Context,
    sessionManager: SessionManager,
    simChoisie: (Pair<String, List<SimInfo>>) -> Unit,
    code: String,
) {
    // Tracking starts before any dialing, so it also runs when the call is left to the SIM picker.
    SuiviDepotService.demarrer(context)
    // first() takes only the current stored value and suspends until the flow emits once.
    val slot = sessionManager.simSlot.first()
    // Only SIMs flagged estOrange count: with none, the else branch dials with slot -1; with
    // exactly one, it dials that SIM's slot.
    val orange = UssdDialer.sims(context).filter { it.estOrange }
    when {
        // A saved slot is used as it is, even when no Orange SIM is detected.
        slot >= 0 -> UssdDialer.composer(context, code, slot)
        // Several Orange SIMs and no saved slot: nothing is dialed here; the code and the
        // choices go to simChoisie, which waits for the user's pick.
        orange.size > 1 -> simChoisie(code to orange)
        else -> UssdDialer.composer(context, code, orange.firstOrNull()?.slot ?: -1)
    }
}

@Composable
internal fun Attente(titre: String, texte: String) {
    // The spinner and the title are centered explicitly, while the body text relies on
    // TextAlign.Center and a 6 dp top gap.
    Carte(Modifier.fillMaxWidth()) {
        CircularProgressIndicator(
            Modifier.size(34.dp).align(Alignment.CenterHorizontally),
            color = AD.orange,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            titre,
            Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            texte,
            Modifier.padding(top = 6.dp),
            color = AD.muted,
            textAlign = TextAlign.Center,
        )
    }
}
