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

// --- Carte "Mon message ne re\u00e7oit pas ..." ---
// Aide pas-\u00e0-pas quand le SMS de confirmation de l'op\u00e9rateur n'arrive pas.
// Les boutons recomposent le code USSD et appellent le num\u00e9ro de l'op\u00e9rateur (AideCfg).
private const val TEXTE_SMS =
    "Ton message de confirmation n'arrive pas ? Voici quoi faire, dans l'ordre. " +
        "Un : v\u00e9rifie ton solde Orange Money. Si l'argent a \u00e9t\u00e9 retir\u00e9, ton paiement est bien parti. " +
        "Deux : si l'argent est retir\u00e9, attends une \u00e0 deux minutes, le message d'Orange peut arriver en retard. " +
        "L'application le d\u00e9tecte toute seule : reste sur la page de ton d\u00e9p\u00f4t. " +
        "Trois : si le message n'arrive toujours pas, appelle ton op\u00e9rateur et demande de renvoyer le message de la transaction. " +
        "Quatre : si l'argent n'a pas \u00e9t\u00e9 retir\u00e9, le paiement a \u00e9chou\u00e9. Compose \u00e0 nouveau le code, " +
        "ou annule ce d\u00e9p\u00f4t et recommence."

// Ouvre le composeur t\u00e9l\u00e9phonique avec le code d\u00e9j\u00e0 saisi.
private fun composerCode(ctx: Context, code: String) {
    // Uri.encode turns a '#' in a USSD code into %23; a raw '#' in a tel: URI would start a
    // fragment and cut the code short. ACTION_DIAL only fills in the dialer, so no call permission
    // is needed and the user still presses call. NEW_TASK lets this start from a non-Activity
    // context.
    ctx.startActivity(
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(code))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

@Composable
fun AideMessageCarte() {
    val context = LocalContext.current
    // Runs once each time the card enters composition. It is repeated here so the card can speak
    // even when it is shown outside AideScreen.
    LaunchedEffect(Unit) { Voix.init(context) }
    Carte {
        Text("\uD83D\uDCE9 Ton message de confirmation n'arrive pas ?", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        // These four steps must stay in step with TEXTE_SMS, which is the version read aloud. Edit
        // both together.
        listOf(
            "1\uFE0F\u20E3  V\u00e9rifie ton solde Orange Money. Si l'argent a \u00e9t\u00e9 retir\u00e9, ton paiement est bien parti.",
            "2\uFE0F\u20E3  Argent retir\u00e9 : attends 1 \u00e0 2 minutes (le message d'Orange peut \u00eatre en retard). L'appli le d\u00e9tecte toute seule : reste sur la page de ton d\u00e9p\u00f4t.",
            "3\uFE0F\u20E3  Toujours rien : appelle ton op\u00e9rateur et demande de renvoyer le message de la transaction.",
            "4\uFE0F\u20E3  Argent NON retir\u00e9 : le paiement a \u00e9chou\u00e9. Recompose le code, ou annule ce d\u00e9p\u00f4t et recommence.",
        ).forEach { Text(it, modifier = Modifier.padding(vertical = 3.dp), fontSize = 13.sp) }
        Spacer(Modifier.height(8.dp))
        // bouton principal : recomposer le code Orange Money
        Button(
            onClick = { composerCode(context, AideCfg.ussd) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AD.orange, contentColor = Color(0xFF1A0E03)),
        ) { Text("\uD83D\uDCE9 Remettre l'argent (code Orange Money)", fontWeight = FontWeight.Bold) }
        // The call button is hidden when no operator number is set. The USSD button above is
        // always shown.
        if (AideCfg.operateur.isNotBlank()) {
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(AideCfg.operateur))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            ) { Text("\uD83D\uDCDE Appeler l'op\u00e9rateur") }
        }
        TextButton(onClick = { Voix.parler(TEXTE_SMS) }, modifier = Modifier.fillMaxWidth()) {
            Text("\uD83D\uDD0A \u00c9couter ces \u00e9tapes", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun AideScreen(onAller: (Onglet) -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { Voix.init(context) }
    // Index of the single open card. -1 means none, 0..fiches.lastIndex means a fiche, and 99
    // means the message card. Opening one card closes any other. 99 would clash with a fiche index
    // if the list ever reached 100 entries.
    val ouvert = remember { mutableIntStateOf(-1) }

    // Rebuilt on every recomposition. Card identity is the list position, so reordering the
    // entries changes which card a stored index opens.
    val fiches = listOf(
        Fiche("\uD83D\uDCB3", "Comment d\u00e9poser de l'argent ?",
            "Choisis ton bookmaker, \u00e9cris ton identifiant de joueur et touche V\u00e9rifier : le nom s'affiche. \u00c9cris le montant. L'application compose toute seule le code Orange Money : tape seulement ton code secret. Attends le message de confirmation : ton compte est cr\u00e9dit\u00e9 automatiquement.",
            Onglet.DEPOT, "Aller d\u00e9poser"),
        Fiche("\uD83D\uDCB8", "Comment retirer mon argent ?",
            "Choisis ton bookmaker, \u00e9cris ton identifiant, le montant, et le num\u00e9ro qui doit recevoir l'argent. L'agent v\u00e9rifie puis t'envoie l'argent. Tu es pr\u00e9venu dans l'application et par WhatsApp.",
            Onglet.RETRAIT, "Aller retirer"),
        Fiche("\uD83C\uDFA1", "Comment marche la roulette ?",
            "Six couleurs, un tirage toutes les deux minutes. Tu mises sur une couleur avant la fin du compte \u00e0 rebours. Si elle sort, tu gagnes cinq fois ta mise. Le tirage est fait au hasard au dernier moment : personne ne peut le pr\u00e9voir. Joue seulement ce que tu peux perdre.",
            Onglet.ROULETTE, "Aller \u00e0 la roulette"),
        Fiche("\uD83D\uDCFA", "Comment regarder un match ?",
            "Ouvre TV en direct. Touche Maintenant pour voir les matchs et les cha\u00eenes de sport disponibles. Touche une cha\u00eene pour la lire. Si elle ne d\u00e9marre pas, essaie-en une autre : la disponibilit\u00e9 d\u00e9pend de ton pays.",
            Onglet.TV, "Ouvrir la t\u00e9l\u00e9"),
        Fiche("\uD83C\uDF81", "Comment gagner avec le parrainage ?",
            "Active ton code dans Parrainage et partage-le. Chaque fois qu'un ami d\u00e9pose sur un bookmaker, tu re\u00e7ois un pour cent du montant. \u00c7a ne co\u00fbte rien \u00e0 ton ami.",
            Onglet.PARRAINAGE, "Voir mon code"),
        Fiche("\u2705", "Comment v\u00e9rifier mon num\u00e9ro ?",
            "Dans Mon compte, touche V\u00e9rifier mon num\u00e9ro. \u00c9cris au robot WhatsApp depuis le num\u00e9ro de ton compte, avec le code affich\u00e9. Le robot ne v\u00e9rifie que le num\u00e9ro exact qui lui \u00e9crit.",
            Onglet.COMPTE, "Aller \u00e0 mon compte"),
    )

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("\uD83C\uDD98 Centre d'aide", style = MaterialTheme.typography.headlineSmall)
        Text("Touche ton probl\u00e8me. Chaque r\u00e9ponse peut \u00eatre lue \u00e0 voix haute (\uD83D\uDD0A).",
            color = AD.muted, fontSize = 13.sp)

        // --- carte : mon message ne re\u00e7oit pas ---
        Carte(modifier = Modifier.clickable { ouvert.intValue = if (ouvert.intValue == 99) -1 else 99 }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("\uD83D\uDCE9  Mon message ne re\u00e7oit pas...", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            }
        }
        // The detail appears as its own card below the header, not inside it. That is why the
        // header has no ▲/▼ arrow.
        if (ouvert.intValue == 99) AideMessageCarte()

        fiches.forEachIndexed { i, f ->
            Carte(modifier = Modifier.clickable { ouvert.intValue = if (ouvert.intValue == i) -1 else i }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${f.icone}  ${f.titre}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(if (ouvert.intValue == i) "\u25B2" else "\u25BC", color = AD.muted)
                }
                // Only the open fiche composes its text and buttons. Closed fiches show just their
                // title row.
                if (ouvert.intValue == i) {
                    Spacer(Modifier.height(6.dp))
                    Text(f.texte, fontSize = 13.sp)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A fiche with no target tab gets only the listen button.
                        f.aller?.let { onglet ->
                            Button(onClick = { onAller(onglet) }, colors = ButtonDefaults.buttonColors(containerColor = AD.orange, contentColor = Color(0xFF1A0E03))) {
                                Text(f.bouton, fontWeight = FontWeight.Bold)
                            }
                        }
                        // Reads the same text that is displayed, so the spoken and written answers
                        // always match.
                        OutlinedButton(onClick = { Voix.parler(f.texte) }) { Text("\uD83D\uDD0A Écouter") }
                    }
                }
            }
        }

        // The button is hidden when no agent WhatsApp number is set.
        if (AideCfg.agentWa.isNotBlank()) {
            // wa.me expects the number as digits only, with no '+', spaces or dashes. For example,
            // "+33 6 12-34" becomes "3361234". If nothing but digits is stripped out, the link
            // ends up empty.
            Button(onClick = {
                val num = AideCfg.agentWa.filter { it.isDigit() }
                val uri = Uri.parse("https://wa.me/$num")
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AD.pitch)) {
                Text("\uD83D\uDCAC Contacter l'agent (WhatsApp)", fontWeight = FontWeight.Bold)
            }
        }
        Text("Jeu d'argent r\u00e9serv\u00e9 aux 18 ans et plus. Joue avec mod\u00e9ration.", color = AD.muted, fontSize = 11.sp)
    }
}
