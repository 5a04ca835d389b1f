/*
 * Builds a help screen as a scrollable column of cards that open when tapped, plus a separate card
 * of steps for when the operator's confirmation SMS does not arrive. One integer state decides
 * which card is open, so opening one closes whichever was open before. An open card offers buttons
 * that open the phone dialer, switch to another tab through the caller's onAller callback, or pass
 * the card's text to Voix.parler. Each composable calls Voix.init when it first appears. An
 * optional button opens a WhatsApp chat with the agent number from AideCfg.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD

// --- Carte "Mon message ne reçoit pas ..." ---
// Aide pas-à-pas quand le SMS de confirmation de l'opérateur n'arrive pas.
// Les boutons recomposent le code USSD et appellent le numéro de l'opérateur (AideCfg).
private const val TEXTE_SMS =
    "Ton message de confirmation n'arrive pas ? Voici quoi faire, dans l'ordre. " +
        "Un : vérifie ton solde Orange Money. Si l'argent a été retiré, ton paiement est bien parti. " +
        "Deux : si l'argent est retiré, attends une à deux minutes, le message d'Orange peut arriver en retard. " +
        "L'application le détecte toute seule : reste sur la page de ton dépôt. " +
        "Trois : si le message n'arrive toujours pas, appelle ton opérateur et demande de renvoyer le message de la transaction. " +
        "Quatre : si l'argent n'a pas été retiré, le paiement a échoué. Compose à nouveau le code, " +
        "ou annule ce dépôt et recommence."

// Ouvre le composeur téléphonique avec le code déjà saisi.
private fun composerCode(ctx: Context, code: String) {
    // Uri.encode escapes # as %23, which would otherwise end the tel: URI early as a fragment
    // marker, so a code ending in # reaches the dialer whole. ACTION_DIAL only fills in the number
    // and leaves placing the call to the user. NEW_TASK lets the start succeed even when ctx is
    // not an Activity.
    ctx.startActivity(
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(code))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

@Composable
fun AideMessageCarte() {
    val context = LocalContext.current
    // The effect keyed on Unit runs once each time this card enters composition, so init is
    // requested again whenever the card is reopened.
    LaunchedEffect(Unit) { Voix.init(context) }
    Carte {
        Text("📩 Ton message de confirmation n'arrive pas ?", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        // These four on-screen steps mirror TEXTE_SMS; a change to one must be copied to the other
        // so the spoken and written versions still match.
        listOf(
            "1️⃣  Vérifie ton solde Orange Money. Si l'argent a été retiré, ton paiement est bien parti.",
            "2️⃣  Argent retiré : attends 1 à 2 minutes (le message d'Orange peut être en retard). L'appli le détecte toute seule : reste sur la page de ton dépôt.",
            "3️⃣  Toujours rien : appelle ton opérateur et demande de renvoyer le message de la transaction.",
            "4️⃣  Argent NON retiré : le paiement a échoué. Recompose le code, ou annule ce dépôt et recommence.",
        ).forEach { Text(it, modifier = Modifier.padding(vertical = 3.dp), fontSize = 13.sp) }
        Spacer(Modifier.height(8.dp))
        // bouton principal : recomposer le code Orange Money
        Button(
            onClick = { composerCode(context, AideCfg.ussd) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AD.orange, contentColor = Color(0xFF1A0E03)),
        ) { Text("📩 Remettre l'argent (code Orange Money)", fontWeight = FontWeight.Bold) }
        // The code button above always shows, even if AideCfg.ussd is blank. This one shows only
        // when an operator number is set, and it dials the same way composerCode does.
        if (AideCfg.operateur.isNotBlank()) {
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(AideCfg.operateur))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            ) { Text("📞 Appeler l'opérateur") }
        }
        // TEXTE_SMS writes the steps as words without emojis, and it is this constant, not the
        // list shown above, that goes to Voix.parler.
        TextButton(onClick = { Voix.parler(TEXTE_SMS) }, modifier = Modifier.fillMaxWidth()) {
            Text("🔊 Écouter ces étapes", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun AideScreen(onAller: (Onglet) -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { Voix.init(context) }
    // -1 means no card is open, 0 to 5 is the index of an open fiche, and 99 is the SMS help card.
    // 99 lies outside the fiche indices, so the two never collide as long as there are fewer than
    // 99 fiches.
    val ouvert = remember { mutableIntStateOf(-1) }

    val fiches = listOf(
        Fiche("💳", "Comment déposer de l'argent ?",
            "Choisis ton bookmaker, écris ton identifiant de joueur et touche Vérifier : le nom s'affiche. Écris le montant. L'application compose toute seule le code Orange Money : tape seulement ton code secret. Attends le message de confirmation : ton compte est crédité automatiquement.",
            Onglet.DEPOT, "Aller déposer"),
        Fiche("💸", "Comment retirer mon argent ?",
            "Choisis ton bookmaker, écris ton identifiant, le montant, et le numéro qui doit recevoir l'argent. L'agent vérifie puis t'envoie l'argent. Tu es prévenu dans l'application et par WhatsApp.",
            Onglet.RETRAIT, "Aller retirer"),
        Fiche("🎡", "Comment marche la roulette ?",
            "Six couleurs, un tirage toutes les deux minutes. Tu mises sur une couleur avant la fin du compte à rebours. Si elle sort, tu gagnes cinq fois ta mise. Le tirage est fait au hasard au dernier moment : personne ne peut le prévoir. Joue seulement ce que tu peux perdre.",
            Onglet.ROULETTE, "Aller à la roulette"),
        Fiche("📺", "Comment regarder un match ?",
            "Ouvre TV en direct. Touche Maintenant pour voir les matchs et les chaînes de sport disponibles. Touche une chaîne pour la lire. Si elle ne démarre pas, essaie-en une autre : la disponibilité dépend de ton pays.",
            Onglet.TV, "Ouvrir la télé"),
        Fiche("🎁", "Comment gagner avec le parrainage ?",
            "Active ton code dans Parrainage et partage-le. Chaque fois qu'un ami dépose sur un bookmaker, tu reçois un pour cent du montant. Ça ne coûte rien à ton ami.",
            Onglet.PARRAINAGE, "Voir mon code"),
        Fiche("✅", "Comment vérifier mon numéro ?",
            "Dans Mon compte, touche Vérifier mon numéro. Écris au robot WhatsApp depuis le numéro de ton compte, avec le code affiché. Le robot ne vérifie que le numéro exact qui lui écrit.",
            Onglet.COMPTE, "Aller à mon compte"),
    )

    // verticalScroll comes before padding, so the padding scrolls with the content rather than
    // framing a fixed viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("🆘 Centre d'aide", style = MaterialTheme.typography.headlineSmall)
        Text("Touche ton problème. Chaque réponse peut être lue à voix haute (🔊).",
            color = AD.muted, fontSize = 13.sp)

        // --- carte : mon message ne reçoit pas ---
        Carte(modifier = Modifier.clickable { ouvert.intValue = if (ouvert.intValue == 99) -1 else 99 }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📩  Mon message ne reçoit pas...", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            }
        }
        // Unlike the fiches, the SMS help is drawn as its own Carte below the header card rather
        // than inside it, so tapping its content does not close it.
        if (ouvert.intValue == 99) AideMessageCarte()

        // Tapping a card sets ouvert to that card's index, or back to -1 if it was already open.
        // For example, with fiche 2 open, tapping fiche 4 gives 4 and closes 2, and tapping 4
        // again gives -1.
        fiches.forEachIndexed { i, f ->
            Carte(modifier = Modifier.clickable { ouvert.intValue = if (ouvert.intValue == i) -1 else i }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${f.icone}  ${f.titre}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(if (ouvert.intValue == i) "▲" else "▼", color = AD.muted)
                }
                if (ouvert.intValue == i) {
                    Spacer(Modifier.height(6.dp))
                    Text(f.texte, fontSize = 13.sp)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A fiche whose aller is null shows only the listen button. Otherwise the
                        // orange button hands that tab to onAller, and the caller handles the
                        // navigation.
                        f.aller?.let { onglet ->
                            Button(onClick = { onAller(onglet) }, colors = ButtonDefaults.buttonColors(containerColor = AD.orange, contentColor = Color(0xFF1A0E03))) {
                                Text(f.bouton, fontWeight = FontWeight.Bold)
                            }
                        }
                        OutlinedButton(onClick = { Voix.parler(f.texte) }) { Text("🔊 Écouter") }
                    }
                }
            }
        }

        if (AideCfg.agentWa.isNotBlank()) {
            // Removing every non-digit turns a stored number such as "+12 34-56" into "123456",
            // the form wa.me takes in its path. ACTION_VIEW lets the system choose the app that
            // opens the link.
            Button(onClick = {
                val num = AideCfg.agentWa.filter { it.isDigit() }
                val uri = Uri.parse("https://wa.me/$num")
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AD.pitch)) {
                Text("💬 Contacter l'agent (WhatsApp)", fontWeight = FontWeight.Bold)
            }
        }
        // This notice sits outside every card and is always drawn last, so it stays at the bottom
        // whichever card is open.
        Text("Jeu d'argent réservé aux 18 ans et plus. Joue avec modération.", color = AD.muted, fontSize = 11.sp)
    }
}
