/*
 * Builds two Compose screens: a "Plus" menu that only forwards taps to navigation callbacks, and
 * the LONAB document list. LonabScreen fetches the day's document categories once through
 * RetrofitClient.api.lonab() and keeps the result, an error message and the open document id in
 * remembered state. CarteCategorie and LigneDoc render each category and report a tapped document
 * id back up through the ouvrir callback. Setting that id makes LonabScreen show PdfViewerScreen
 * instead of the list until back or close clears it.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.LonabAujourdhui
import com.mivilin.agentdepot.data.model.LonabCategorie
import com.mivilin.agentdepot.data.model.LonabDoc
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.HeroHeader
import com.mivilin.agentdepot.ui.theme.AD

@Composable
fun PlusScreen(onRetrait: () -> Unit, onLonab: () -> Unit, onCompte: () -> Unit, onParrainage: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        HeroHeader("Plus", "TOUT LE RESTE")
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LigneMenu("💸", "Retrait", "Retirer de l'argent de ton compte de paris", onRetrait)
            LigneMenu("🐎", "LONAB", "Journaux hippiques et arrivées du jour", onLonab)
            LigneMenu("🎁", "Parrainage", "Invite tes amis et gagne 1 % de leurs dépôts", onParrainage)
            LigneMenu("👤", "Mon compte", "Profil, SIM et vérification WhatsApp", onCompte)
        }
    }
}

@Composable
private fun LigneMenu(emoji: String, titre: String, sous: String, onClick: () -> Unit) {
    Carte(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 28.sp)
            Spacer(Modifier.width(14.dp))
            // The weight makes the title column take all leftover width, which pushes the chevron
            // to the far end of the row.
            Column(Modifier.weight(1f)) {
                Text(titre, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(sous, color = AD.muted, fontSize = 13.sp)
            }
            Text("›", color = AD.muted, fontSize = 22.sp)
        }
    }
}

/**
 * Reorders the first ten characters of an ISO-style date, for example "YYYY-MM-DD…" becomes
 * "DD/MM/YYYY"; separators are not checked. A null or shorter string yields "" instead of throwing
 * on substring.
 */
private fun fmtDate(iso: String?): String =
    if (iso == null || iso.length < 10) "" else "${iso.substring(8, 10)}/${iso.substring(5, 7)}/${iso.substring(0, 4)}"

@Composable
fun LonabScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<LonabAujourdhui?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var lecture by remember { mutableStateOf<Int?>(null) }   // id du PDF ouvert

    // On an HTTP error the server message from erreurApi is shown, or a generic text if there is
    // none; any thrown exception is treated as a network failure. Previously loaded data is left
    // in place on failure.
    suspend fun charger() {
        try {
            val r = RetrofitClient.api.lonab()
            if (r.isSuccessful) { data = r.body(); erreur = null } else erreur = erreurApi(r)?.message ?: "Chargement impossible."
        } catch (e: Exception) { erreur = "Connexion impossible. Vérifie ton réseau." }
    }
    // The Unit key runs the load only once, when this screen first enters composition.
    LaunchedEffect(Unit) { charger() }

    // Ouvre le document dans la visionneuse intégrée
    fun ouvrir(id: Int) {
        lecture = id
    }

    // The handler is enabled only while a PDF is open, so back closes the viewer first and
    // otherwise leaves normal navigation untouched.
    BackHandler(enabled = lecture != null) { lecture = null }

    // The title is looked up by id across today, upcoming and recent lists of every category. It
    // falls back to "Document LONAB" when data is missing or no document matches. The early return
    // keeps the list from being composed under the viewer.
    lecture?.let { id ->
        val titre = data?.let { d ->
            d.categories.values.flatMap { it.aujourdhui + it.a_venir + it.recents }
                .firstOrNull { it.id == id }?.titre
        } ?: "Document LONAB"
        PdfViewerScreen(docId = id, titre = titre, onClose = { lecture = null })
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        HeroHeader("LONAB", "JOURNAUX ET ARRIVÉES")
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            erreur?.let { Carte { Text(it, color = AD.red) } }
            info?.let { Text(it, color = AD.gold, fontSize = 13.sp) }

            val d = data
            // The spinner shows only while there is neither data nor an error, so a failed load
            // replaces it with the error card.
            if (d == null && erreur == null) Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = AD.orange) }

            if (d != null) {
                Text("Aujourd'hui · ${fmtDate(d.date)}", color = AD.muted, fontSize = 13.sp)
                // Only these three keys are shown, in this fixed order; any other category in the
                // response is ignored and a missing key is skipped.
                for (cle in listOf("journal_pmub", "resultats_pmub", "journal_ecd")) {
                    d.categories[cle]?.let { cat ->
                        CarteCategorie(cat, ouvrir = { id -> ouvrir(id) })
                    }
                }
            }

            Text("Documents officiels publiés par la LONAB (lonab.bf). Ils sont récupérés automatiquement et conservés une seule fois. Les jeux d'argent sont réservés aux 18 ans et plus.", color = AD.muted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun CarteCategorie(cat: LonabCategorie, ouvrir: (Int) -> Unit) {
    // The expand flag is remembered per card and starts collapsed, so older documents stay hidden
    // until the button is tapped.
    var tout by remember { mutableStateOf(false) }
    Carte {
        Text(cat.libelle, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
        Spacer(Modifier.height(8.dp))
        if (cat.aujourdhui.isEmpty()) Text("Pas encore publié pour aujourd'hui.", color = AD.muted, fontSize = 13.sp)
        cat.aujourdhui.forEach { doc -> LigneDoc(doc, true, ouvrir) }
        if (cat.a_venir.isNotEmpty()) {
            Spacer(Modifier.height(8.dp)); Text("Déjà disponible pour les prochains jours", color = AD.gold, fontSize = 12.sp)
            // At most three upcoming documents are listed, even if more are returned.
            cat.a_venir.take(3).forEach { doc -> LigneDoc(doc, false, ouvrir) }
        }
        if (cat.recents.isNotEmpty()) {
            // The button label shows the total number of recent documents while the list is
            // collapsed.
            TextButton(onClick = { tout = !tout }) { Text(if (tout) "Masquer les jours précédents" else "Jours précédents (${cat.recents.size})") }
            if (tout) cat.recents.forEach { doc -> LigneDoc(doc, false, ouvrir) }
        }
    }
}

@Composable
private fun LigneDoc(doc: LonabDoc, vedette: Boolean, ouvrir: (Int) -> Unit) {
    // Highlighted rows, used for today's documents, get a filled background and bold title; the
    // others stay transparent.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (vedette) AD.surface2 else Color.Transparent)
        .clickable { ouvrir(doc.id) }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("📄", fontSize = 22.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(doc.titre, fontSize = 14.sp, fontWeight = if (vedette) FontWeight.Bold else FontWeight.Normal)
            // taille is divided by 1048576 and shown with one decimal, for example 2621440 gives
            // "2.5 Mo". String.format uses the default locale, so the decimal separator may be a
            // comma.
            Text("%.1f Mo".format(doc.taille / 1048576.0), color = AD.muted, fontSize = 11.sp)
        }
        Text("Ouvrir", color = AD.orange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
