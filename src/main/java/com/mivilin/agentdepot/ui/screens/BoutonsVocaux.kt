/*
 * Reads a spoken guide for the current tab and runs a voice round trip. One button speaks
 * guideVocal for the tab. The microphone button starts the system speech recognizer, and
 * RouteurVocal turns its first result into a command. A command can switch tabs through the
 * caller's naviguer callback, replay the guide, or send the sentence to the assistant endpoint
 * through RetrofitClient. Each outcome is stored as one (transcription, reply) pair in echange;
 * that one state opens the dialog and, through a keyed effect, passes the reply to Voix.parler.
 */
package com.mivilin.agentdepot.ui.screens

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.AssistantRequest
import com.mivilin.agentdepot.ui.theme.AD
import kotlinx.coroutines.launch

/**
 * BOUTONS VOCAUX : parole synthetique et reconnaissance vocale.
 *
 * Deux boutons, en bas de l'ecran :
 *  - "Ecouter" : lit a voix haute le guide de l'ecran courant (voir guideVocal).
 *  - le micro : reconnaissance vocale. La phrase est interpretee par RouteurVocal :
 *    elle peut changer d'ecran, relire le guide, ou poser une question a
 *    l'assistant, dont la reponse est lue a voix haute si elle a pu etre recue.
 *
 * Si la reconnaissance n'est pas disponible, on l'indique plutot que de planter.
 */
fun guideVocal(onglet: Onglet): String = when (onglet) {
    Onglet.ACCUEIL ->
        "Bienvenue sur Goal Express. Sur cet écran, touche une grande case pour " +
        "commencer : déposer de l'argent, retirer, jouer à la roulette, regarder " +
        "les matchs à la télé, voir les pronostics, ou demander de l'aide. Tu peux " +
        "aussi toucher le micro orange, et dire ce que tu veux faire."
    Onglet.DEPOT ->
        "Pour déposer. Un : choisis ton bookmaker, par exemple un X Bet. Deux : " +
        "écris ton identifiant de joueur, puis touche vérifier. Le nom du joueur " +
        "s'affiche. Trois : écris le montant. L'application compose toute seule le " +
        "code Orange Money. Tu n'as qu'à taper ton code secret. Ensuite, attends le " +
        "message de confirmation. Si le message n'arrive pas, touche aide."
    Onglet.RETRAIT ->
        "Pour retirer de l'argent. Choisis ton bookmaker, entre ton identifiant, le " +
        "montant, et le numéro qui doit recevoir l'argent. L'agent vérifie, puis " +
        "t'envoie l'argent. Tu es prévenu dans l'application."
    // ROULETTE and RECHARGE both read the roulette text; any tab not listed here gets the generic
    // hint in the else branch.
    Onglet.ROULETTE, Onglet.RECHARGE ->
        "La roulette. Il y a six couleurs. Un tirage a lieu toutes les deux " +
        "minutes. Touche une couleur, choisis ta mise, et valide avant la fin du " +
        "compte à rebours. Si ta couleur sort, tu gagnes cinq fois ta mise. Joue " +
        "seulement l'argent que tu peux perdre, et fais des pauses."
    Onglet.COUPONS ->
        "Pronostics. Tu vois les matchs du jour et les coupons proposés par " +
        "l'intelligence artificielle. Chaque coupon montre le niveau de confiance " +
        "et le bilan réel, gagnés et perdus. Aucun pronostic n'est une certitude."
    Onglet.TV ->
        "Télévision en direct. Touche Maintenant pour voir les matchs à la télé et " +
        "les chaînes de sport. Touche une chaîne pour la regarder. Si elle ne " +
        "démarre pas, choisis-en une autre."
    Onglet.LONAB ->
        "Les documents de la LONAB. Touche un journal pour le lire directement dans " +
        "l'application. Les journaux du jour sont en haut."
    Onglet.PARRAINAGE ->
        "Le parrainage. Active ton code, puis partage-le avec tes amis. Chaque " +
        "fois qu'un ami dépose sur un bookmaker, tu reçois un pour cent du montant " +
        "dans ton portefeuille de parrainage. Tu peux le retirer ou le transférer " +
        "vers la roulette."
    Onglet.COMMUNAUTE ->
        "La communauté. Tu peux discuter avec les autres joueurs. Les messages sont " +
        "chiffrés. Pour écrire, ton numéro doit être vérifié."
    Onglet.COMPTE ->
        "Ton compte. Ici tu vérifies ton numéro avec le robot WhatsApp, et tu " +
        "choisis la carte SIM à utiliser pour payer."
    Onglet.AIDE ->
        "Le centre d'aide. Touche la question qui correspond à ton problème. " +
        "Chaque réponse peut être lue à voix haute."
    else ->
        "Touche une grande case pour choisir ce que tu veux faire, ou touche le " +
        "micro et parle."
}

@Composable
fun BoutonsVocaux(onglet: Onglet, naviguer: (Onglet) -> Unit) {
    val contexte = LocalContext.current
    // The scope is tied to this composable, so a pending assistant request is cancelled if the
    // buttons leave the composition.
    val scope = rememberCoroutineScope()
    // Derniere interaction (transcription, reponse) affichee dans une boite modale.
    var echange by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on Unit, so init runs once each time the buttons enter the composition, not on every
    // recomposition or tab change.
    LaunchedEffect(Unit) { Voix.init(contexte) }
    // Couper la synthese quand l'onglet change ou que les boutons disparaissent.
    DisposableEffect(onglet) { onDispose { Voix.taire() } }

    fun dire(transcription: String, reponse: String) {
        // Assigning a new pair is the only trigger for both the dialog at the bottom and the
        // spoken reply in the effect below.
        echange = transcription to reponse
    }
    // The reply is spoken once the composition is applied, so a tab change (which silences the
    // speech on leaving the old tab) comes first.
    LaunchedEffect(echange) { echange?.let { Voix.parler(it.second) } }

    val lanceur = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultat ->
        val texte = resultat.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        // A cancelled recognition, such as one closed with the back button (RESULT_CANCELED), or
        // an empty or blank first hypothesis ends here without opening any dialog.
        if (resultat.resultCode != Activity.RESULT_OK || texte.isNullOrBlank()) return@rememberLauncherForActivityResult

        // The work runs in the composable's scope, so the network call in the Question branch is
        // not made inside the activity-result callback itself.
        scope.launch {
            when (val cmd = RouteurVocal.interpreter(texte)) {
                is Commande.Aller -> {
                    naviguer(cmd.onglet)
                    dire(texte, cmd.parole)
                }
                // Uses the tab passed to this composable, so asking to listen by voice gives the
                // same guide text as the small button.
                Commande.Ecouter -> dire(texte, guideVocal(onglet))
                is Commande.Question -> {
                    // r is null when the call throws, when the response has no body (Retrofit
                    // returns none for a non-success status), or when the body's reponse is null;
                    // each of these cases shows the network message below.
                    val r = try {
                        RetrofitClient.api.assistant(AssistantRequest(cmd.texte)).body()?.reponse
                    } catch (e: Exception) { null }
                    dire(texte, r ?: "Je n'ai pas pu joindre le serveur. Vérifie ton réseau.")
                }
            }
        }
    }

    fun ecouter() {
        // Asks for free-form recognition in French with an on-screen prompt; the recognizer
        // returns its hypotheses in EXTRA_RESULTS, and only the first one is read above.
        val intention = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Dis ce que tu veux faire")
        // If no installed app can handle the intent, launch throws (ActivityNotFoundException);
        // the catch then shows an explanation instead of crashing.
        try {
            lanceur.launch(intention)
        } catch (e: Exception) {
            // The empty transcription makes the dialog skip the "Tu as dit" line, and the
            // explanation is also spoken by the echange effect.
            dire("", "La reconnaissance vocale n'est pas disponible sur ce téléphone. " +
                "Installe ou active l'application Google, puis réessaie.")
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Speaks the guide directly without opening the dialog, because nothing is written to
        // echange.
        SmallFloatingActionButton(
            onClick = { Voix.parler(guideVocal(onglet)) },
            containerColor = AD.surface2,
            contentColor = Color.White,
        ) {
            Icon(Icons.Default.RecordVoiceOver, "Écouter cet écran")
        }
        ExtendedFloatingActionButton(
            onClick = { ecouter() },
            containerColor = AD.orange,
            contentColor = Color(0xFF1A0E03),
        ) {
            Icon(Icons.Default.Mic, null)
            Text("Parler")
        }
    }

    // The dialog exists only while echange is non-null; closing it by dismissal or by the Fermer
    // button stops speech and clears the pair, while Reparler clears it and starts recognition
    // again.
    echange?.let { (transcription, reponse) ->
        AlertDialog(
            onDismissRequest = { Voix.taire(); echange = null },
            title = { Text("Assistant vocal") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (transcription.isNotBlank()) {
                        Text(
                            "Tu as dit : « $transcription »",
                            color = AD.muted,
                            fontSize = 12.sp,
                        )
                    }
                    // Marks from the assistant's reply are removed for display only, so "**Oui**"
                    // shows as "Oui"; the text handed to Voix.parler is not filtered.
                    Text(reponse.replace(Regex("[*_~]"), ""), fontSize = 15.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = { echange = null; ecouter() }) {
                    Icon(Icons.Default.Mic, null)
                    Spacer(Modifier.width(4.dp))
                    Text("Reparler")
                }
            },
            dismissButton = {
                TextButton(onClick = { Voix.taire(); echange = null }) { Text("Fermer") }
            },
            containerColor = AD.surface,
        )
    }
}
