/*
 * Drives the payment step of a deposit. An effect keyed on the deposit id starts the tracking
 * service for an active status, then polls every three seconds, passing each fresh status to
 * majDepot until it leaves ACTIFS. Which branch is drawn depends only on the status parameter:
 * awaiting payment, success, admin validation, crediting or failure. Dialing goes through a
 * permission request and, when appelerCode hands back a SIM list, a picker dialog. Cancelling goes
 * through a confirmation dialog and a server call. Local flags, the feedback message, a parked
 * code and the SIM choice are shared by these paths.
 */
package com.mivilin.agentdepot.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.sms.SmsInbox
import com.mivilin.agentdepot.suivi.SuiviDepotService
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.theme.AD

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import retrofit2.HttpException

/** Message affiché quand l'annulation n'a pas abouti côté serveur ou réseau. */
private const val ERR_TECHNIQUE = "Erreur technique. Réessaie dans un instant."

/** Champ texte d'un objet JSON (null s'il manque ou n'est pas une valeur simple). */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * fenetre is the validity window in minutes, used whenever the server sends no
 * expire_dans_minutes. majDepot receives every fresh status from polling. recommencer and terminer
 * are called only from button taps or a successful cancellation, never by polling itself.
 */
@Composable
internal fun PaiementEtape(
    status: DepositStatus,
    fenetre: Int,
    session: SessionManager,
    majDepot: (DepositStatus) -> Unit,
    recommencer: () -> Unit,
    terminer: () -> Unit,
) {
    // The context serves the tracking service start, the clipboard, permission checks, dialing and
    // the SMS lookup.
    val ctx = LocalContext.current
    // Coroutines launched from this scope (dialing, payment check, cancellation) belong to this
    // composable and are cancelled when it leaves composition.
    val scope = rememberCoroutineScope()
    // This is one shared feedback line. Copying, a refused permission, the SMS check, verification
    // and cancellation all write to it, and the last write wins.
    var message by remember { mutableStateOf<String?>(null) }
    // Set through the callback given to verifierPaiement. While it is true, the check button is
    // disabled and reads "Vérification…".
    var envoi by remember { mutableStateOf(false) }
    // confirmer opens the refund confirmation dialog, and annulation stays true while a
    // cancellation request is in flight.
    var confirmer by remember { mutableStateOf(false) }
    var annulation by remember { mutableStateOf(false) }
    // This is seeded from the server's own expiry when present, otherwise from fenetre. Each poll
    // recomputes it, so the countdown advances in 3-second steps.
    var reste by remember { mutableIntStateOf(minutesRestantes(status.cree_le, status.expire_dans_minutes ?: fenetre)) }

    // Roulette deposits name a wallet. Any other bookmaker shows its uppercased code plus its
    // display name when present, so "abc" named "Abc" gives "ton compte ABC · Abc".
    val cible = if (status.bookmaker == "roulette") "ton portefeuille Roulette"
    else "ton compte ${status.bookmaker.uppercase(Locale.ROOT)} ${status.bookmaker_nom?.let { "· $it" } ?: ""}"

    // --- Suivi temps réel (châssis commun) : polling + lancement du service ---
    LaunchedEffect(status.id) {
        // Tant qu'un paiement est (ou doit être) traité, démarre le service de suivi.
        if (status.statut in ACTIFS) SuiviDepotService.demarrer(ctx)
        // et met à jour l'interface en direct, jusqu'à la fin du dépôt
        while (true) {
            // The wait comes before the first request. The loop ends only once the server reports
            // a status outside ACTIFS. Otherwise it runs until status.id changes or the screen
            // leaves composition, which cancels the effect.
            delay(3000)
            // Polling runs even when the initial status was not in ACTIFS and the service was not
            // started. The first reply then decides whether the loop stops.
            try {
                // body() is null for a non-2xx reply. That case, like a thrown exception, just
                // keeps the loop polling with the same screen.
                val nouveau = RetrofitClient.api.statutDepot(status.id).body()
                if (nouveau != null) {
                    // majDepot runs before the end check, so the caller also receives the final
                    // status that stops the loop.
                    majDepot(nouveau)
                    // This is recomputed from the new status, so a change in cree_le or
                    // expire_dans_minutes on the server shows at the next poll.
                    reste = minutesRestantes(nouveau.cree_le, nouveau.expire_dans_minutes ?: fenetre)
                    if (nouveau.statut !in ACTIFS) {
                        // A finished deposit, whatever its outcome, releases the agent's
                        // in-progress slot. Only "depose" records that a deposit has already
                        // succeeded.
                        session.definirDepotEnCours(null)
                        if (nouveau.statut == "depose") session.majADejaDepose(true)
                        // Polling for this id is over. The effect restarts only if status.id
                        // changes.
                        break
                    }
                }
            } catch (_: Exception) { /* transitoire : on réessaie */ }
        }
    }

    // --- Composition auto assistée (CALL_PHONE) avec choix de SIM -------------
    var codeAComposer by remember { mutableStateOf<String?>(null) }
    // While this is non-null, the SIM picker dialog below is composed.
    var choixSim by remember { mutableStateOf<Pair<String, List<SimInfo>>?>(null) }   // (code, leurs SIM)

    // The permission callback only receives a boolean, so the code to dial is parked in
    // codeAComposer until the answer arrives. It is cleared before use, so a later grant never
    // redials an old code.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val code = codeAComposer
        codeAComposer = null
        // When a choice of SIM is needed, the callback receives a (code, SIM list) pair, which
        // opens the dialog below.
        if (ok && code != null) scope.launch { appelerCode(code, ctx, session) { choixSim = it } }
        else if (!ok) message = "Autorise l'appel téléphonique pour composer le code, ou compose-le à la main."
    }

    // The dialog exists only while choixSim is non-null. Every way out, including picking a SIM,
    // sets it back to null.
    choixSim?.let { (code, sims) ->
        AlertDialog(
            onDismissRequest = { choixSim = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { choixSim = null }) { Text("Annuler") }
            },
            title = { Text("Quelle SIM utiliser ?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Tu as deux SIM Orange. Choisis celle de ton compte Orange Money.",
                        color = AD.muted, fontSize = 13.sp)
                    // Draws one clickable Carte per SIM in the list. Tapping any of them closes
                    // the dialog and dials on that SIM.
                    sims.forEach { s ->
                        Carte(Modifier.clickable {
                            // This is cleared before dialing so the dialog closes even if dialing
                            // fails.
                            choixSim = null
                            // composerSur dials on the chosen subId directly and does not go back
                            // through appelerCode, so the picker cannot reopen from this tap.
                            UssdDialer.composerSur(ctx, code, s.subId)
                        }) {
                            // The slot is shown one-based, so slot 0 reads "SIM 1".
                            Text("📶 ${s.operateur} · SIM ${s.slot + 1}",
                                color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            },
            containerColor = AD.surface,
        )
    }

    // Bloc commun : le bouton d'annulation + sa confirmation (remboursement).
    @Composable fun BlocAnnulation() {
        // The trigger only sets confirmer. Nothing is sent until the dialog's confirm button is
        // tapped.
        TextButton(onClick = { confirmer = true }, enabled = !annulation, modifier = Modifier.fillMaxWidth()) {
            Text("❌  Annuler ce dépôt (déjà payé ?)",
                color = AD.muted, fontSize = 13.sp)
        }

        // « J'ai déjà cédé » : on demande confirmation avant de refuser le dépôt (remboursement facturé).
        if (confirmer) {
            // This dialog can open only from the branches that call BlocAnnulation: awaiting
            // payment and awaiting admin validation.
            AlertDialog(
                onDismissRequest = { confirmer = false },
                confirmButton = {
                    TextButton(enabled = !annulation, onClick = {
                        scope.launch {
                            // This is set inside the coroutine. Both the trigger and the confirm
                            // button read it, so a second tap cannot send a second cancellation
                            // while one is pending.
                            annulation = true
                            // message takes the value of the whole try expression: null on
                            // success, otherwise the text to show.
                            message = try {
                                val body = mapOf("motif" to "Remboursement demandé — déjà cédé")
                                // The request carries the deposit id and a one-field map holding
                                // the fixed motif text.
                                val r = RetrofitClient.api.annulerDepot(status.id, body)
                                if (!r.isSuccessful) throw HttpException(r)   // → lecture du "detail" ci-dessous
                                // A 2xx reply may still have a null body, which counts as a
                                // failure here.
                                val nouveau = r.body()
                                // A reply counts as success only if the returned status has left
                                // ACTIFS. A 2xx whose deposit is still active is reported as
                                // ERR_TECHNIQUE and keeps the slot.
                                if (nouveau != null && nouveau.statut !in ACTIFS) {
                                    session.definirDepotEnCours(null)   // libère l'agent : il en refera
                                    // recommencer() runs inside the coroutine right after the slot
                                    // is freed, before both flags are reset.
                                    recommencer()
                                    // Returning null clears any earlier feedback line.
                                    null
                                } else ERR_TECHNIQUE
                            } catch (e: HttpException) {
                                // Reading the error body can itself throw, which yields null
                                // instead of replacing the HTTP error. The log keeps at most 300
                                // characters of it.
                                val c = e.code(); val d = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
                                android.util.Log.e("AgentDepot", "ANNULATION e → $c ${d?.take(300)}", e)
                                // A parse failure and JSON that is not an object both give null
                                // here instead of throwing.
                                val j = d?.let { s -> runCatching { Json.parseToJsonElement(s) as? JsonObject }.getOrNull() }
                                // A JSON object with a "detail" field shows that text. Any other
                                // body, or none, shows the generic text.
                                j?.str("detail") ?: "Erreur inattendue"
                            } catch (e: Exception) {
                                // Any other exception, network errors included, is logged with its
                                // class name and shown as ERR_TECHNIQUE.
                                android.util.Log.e("AgentDepot", "ANNULATION read → ${e.javaClass.simpleName}: ${e.message}", e)
                                ERR_TECHNIQUE
                            }
                            // Both flags are reset whatever the outcome. On success message
                            // becomes null, so nothing lingers after recommencer().
                            annulation = false; confirmer = false
                        }
                    }) { Text("Oui, faire le remboursement") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmer = false }) { Text("Non, j'attends") }
                },
                title = { Text("Confirmer le remboursement ?") },
                text = {
                    Text(
                        "Tu signales avoir déjà cédé le cash à un agent. Le bookmaker refusera alors ce dépôt, " +
                                "et tu rembourseras ${status.nom_joueur?.let { "« $it » " } ?: ""}toi-même.\n\n" +
                                "Fraction + demande de remboursement sont facturées à l'agent. " +
                                "Fais-le seulement si tu as réellement déjà cédé le cash.",
                    )
                },
                containerColor = AD.surface,
            )
        }
    }

    // Any status not listed, including "expire", "annule" or an unknown value, falls into the
    // final failure branch.
    when (status.statut) {
        // -------- Paiement attendu : le client paie depuis son propre Orange Money --------
        "en_attente_paiement" -> {
            // The amount and the code come straight from the status parameter, so each new status
            // passed in redraws them.
            val montantRequis = status.montant
            // A missing code shows as an empty string. It is also what gets copied or dialed.
            val codeUssd = status.code_ussd.orEmpty()

            // Montant exact à payer, en gros
            Carte {
                Text("Montant exact à payer", color = AD.muted, fontSize = 12.sp)
                Text(fcfa(montantRequis), color = AD.gold, style = MaterialTheme.typography.headlineMedium)
                Text("pour $cible", color = AD.muted, fontSize = 13.sp)
            }

            // Le code à composer depuis SON téléphone, + copie
            Carte {
                Text("Code à composer", color = AD.muted, fontSize = 12.sp)
                Text(codeUssd, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Copies exactly the codeUssd that is displayed and dialed, under the clip
                    // label "ussd".
                    TextButton(onClick = {
                        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("ussd", codeUssd))
                        message = "Code copié. Colle-le dans l'application Téléphone pour composer."
                    }) { Text("📋  Copier le code") }
                }
            }

            // Composition auto assistée (CALL_PHONE)
            GrosBouton("📞  Composer maintenant", onClick = {
                if (UssdDialer.aPermission(ctx, Manifest.permission.CALL_PHONE)) {
                    // With CALL_PHONE already granted, the code is dialed at once, with the same
                    // SIM-choice callback as the permission path.
                    scope.launch { appelerCode(codeUssd, ctx, session) { choixSim = it } }
                } else {
                    // The code is parked for the launcher callback, which reads and clears it when
                    // the user answers.
                    codeAComposer = codeUssd
                    // The system permission prompt answers through the launcher callback defined
                    // above.
                    launcher.launch(Manifest.permission.CALL_PHONE)
                }
            })

            Text(
                "Entre ensuite ton code secret Orange Money. Ton paiement est détecté automatiquement : reste sur cette page.",
                color = AD.muted, fontSize = 13.sp,
            )

            // At 5 minutes or fewer the line turns red: 6 shows gold and 5 shows red.
            Text(
                "⏱ Valable encore $reste min",
                color = if (reste <= 5) AD.red else AD.gold,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )

            // The latest feedback from copying, permission, SMS lookup or verification appears
            // here, under the countdown.
            message?.let { Text(it, color = AD.gold, fontSize = 13.sp) }

            // Repli si la détection auto n'a pas déclenché : le client confirme > vérification
            GrosBouton(
                if (envoi) "Vérification…" else "J'ai payé — vérifier mon paiement",
                onClick = {
                    val derSms = SmsInbox.dernierSmsOrange(ctx)
                    if (derSms == null) {
                        // The SMS is looked up again on each tap, so a later tap after the message
                        // arrives takes the verification path.
                        message = "Je ne vois pas encore ton message de confirmation. Il est détecté automatiquement dès qu'il arrive : reste sur cette page."
                    } else {
                        // No network call is made without a local SMS. The user gets a hint and
                        // polling carries on.
                        scope.launch {
                            // verifierPaiement receives the SMS, the status and two setters.
                            // Through them it drives envoi (and with it this button's label and
                            // enabled state) and message by itself.
                            verifierPaiement(derSms, status, { envoi = it }, { message = it })
                        }
                    }
                },
                actif = !envoi,
                secondaire = true,
            )

            // Bouton d'annulation discret, avec confirmation avant de refuser le dépôt.
            BlocAnnulation()

            // Après 2 min sans détection automatique, on affiche l'aide,
            // pour ne pas encombrer l'écran quand le paiement passe normalement.
            var attente by remember(status.id) { mutableIntStateOf(0) }
            // This is keyed on status.id, so a new deposit restarts the count at zero. It stops
            // when the status leaves "en_attente_paiement" and this branch is no longer composed.
            LaunchedEffect(status.id) {
                while (true) {
                    delay(1000)
                    // The counter keeps going past 120. Only the threshold test below uses it.
                    attente++
                }
            }
            // After 120 ticks of one second, i.e. 2 minutes, the help card appears.
            if (attente >= 120) AideMessageCarte()
        }

        "depose" -> {
            // This branch is reached when the caller passes a "depose" status, which the polling
            // loop also treats as final.
            Carte(Modifier.fillMaxWidth()) {
                Text("✅", fontSize = 48.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                Text("Dépôt effectué !", style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.height(6.dp))
                // The credited amount shown is status.montant, the same field the waiting branch
                // asked the client to pay.
                Text("${fcfa(status.montant)} ont été ajoutés sur $cible.", color = AD.muted, textAlign = TextAlign.Center)
            }
            // recommencer() resets the flow before terminer() leaves it.
            GrosBouton("Terminer", onClick = { recommencer(); terminer() })
        }

        // -------- États techniques / bilan --------
        "a_valider_admin" -> {
            Attente("Paiement reçu ✅", "Ton dépôt est en cours de validation. Tu seras crédité très bientôt.")
            // The cancellation block is still offered after payment, while the deposit awaits
            // admin validation.
            BlocAnnulation()
            // This branch shows message itself, since cancellation feedback has no other place on
            // this screen.
            message?.let { Text(it, color = AD.gold, fontSize = 13.sp) }
        }
        "paiement_verifie", "en_cours" ->
            Attente("Dépôt en cours…", "Nous créditons $cible. Ça ne prend que quelques instants.")

        else -> {
            // The raw status string is kept for the title and the fallback reason below.
            val echec = status.statut
            Carte {
                // Only "annule" gets the cancelled title. "expire", refusals and unknown statuses
                // all read "Dépôt non abouti".
                Text(
                    if (echec == "annule") "Dépôt annulé" else "Dépôt non abouti",
                    color = AD.red, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                )
                // A motif sent by the server takes precedence over the local wording for each
                // status.
                val raison = status.motif ?: when (echec) {
                    "expire" -> "Aucun paiement reçu dans le délai."
                    "annule" -> "Tu as annulé ce dépôt."
                    else -> "La demande a été refusée."
                }
                Text(raison, color = AD.muted)
                Text("Si tu as déjà payé, contacte l'agent avec ton numéro de transaction.", color = AD.muted, fontSize = 12.sp)
            }
            // Only recommencer() is called here, whereas the success branch also calls terminer().
            GrosBouton("Nouveau dépôt", onClick = { recommencer() })
        }
    }
}
