/*
 * Shows one match in a dialog: the odds carried by the MatchItem, a server analysis fetched for
 * that match id, and a closing disclaimer. MatchDetail keeps the fetched response and a loaded
 * flag, and from them draws a spinner, the consensus and opinions, or an empty-state line. Cote
 * draws one odds tile, and heure and jourLibelle turn an ISO start timestamp into Paris-time text.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.IaMatchResponse
import com.mivilin.agentdepot.data.model.MatchItem
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Draws one odds tile: a small muted label above the value, on a rounded block-coloured
 * background. MatchDetail lines up three of them for the "1", "N" and "2" odds.
 */
@Composable
internal fun Cote(label: String, cote: Double?) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(AD.block)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = AD.muted, fontSize = 11.sp)
        // Two decimals with a decimal comma: 1.5 shows as "1,50", and null shows as "-".
        Text(cote?.let { "%.2f".format(it).replace(".", ",") } ?: "-",
            color = AD.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

// ---- Détail d'un match (analyse IA du serveur) ----

@Composable
internal fun MatchDetail(item: MatchItem, onClose: () -> Unit) {
    // Both values are remembered without a key. When item changes, they keep their previous
    // contents until the relaunched effect assigns new ones.
    var resp by remember { mutableStateOf<IaMatchResponse?>(null) }
    var loaded by remember { mutableStateOf(false) }

    // Keyed on the match id, so opening another match reloads its analysis.
    LaunchedEffect(item.id) {
        try {
            resp = RetrofitClient.api.iaMatch(item.id).body()
        } catch (_: Exception) {
            // pas d'analyse dispo
        }
        // This is set even when the call throws, so the spinner always stops and the empty-state
        // text can appear. A non-success response gives a null body, which leaves resp null.
        loaded = true
    }

    // Tapping outside the dialog and the Fermer button both call onClose, which MatchsScreen uses
    // to clear its selected match.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, content = LibelleFermer.contenu) },
        title = { Text("${item.domicile} - ${item.exterieur}", fontSize = 17.sp) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null league becomes an empty string, so the line then begins with " · " before
                // the time from heure().
                Text("${item.ligue ?: ""} · ${heure(item.debut)}", color = AD.muted, fontSize = 12.sp)
                // Cotes du bookmaker
                if (item.cote_1 != null) {
                    // The row appears only when cote_1 is set. cote_n and cote_2 are not checked,
                    // and each shows "-" in its tile when null.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        Cote("1", item.cote_1)
                        Cote("N", item.cote_n)
                        Cote("2", item.cote_2)
                    }
                }

                val cons = resp?.consensus
                if (cons != null) {
                    val avisMaj = libPick(item.domicile, item.exterieur, cons.pick) ?: "—"
                    Text("Avis de l'IA : $avisMaj",
                        color = AD.pitch, fontWeight = FontWeight.ExtraBold)
                    // A missing confidence, probability or source count defaults to 0, so this
                    // line is drawn whenever a consensus exists.
                    val conf = cons.confiance ?: 0
                    // Truncated rather than rounded: 0.678 shows as 67.
                    val proba = ((cons.proba ?: 0.0) * 100).toInt()
                    val sources = cons.nb_sources ?: 0
                    val accord = if (accordOk(cons.accord)) " · avis concordants" else ""
                    Text("Confiance $conf % · probabilité estimée $proba % · $sources source(s)$accord",
                        color = AD.muted, fontSize = 12.sp)
                    if (cons.score_exact != null) {
                        // This uses the same truncation as proba, so a proba_score of 0.129 shows
                        // as 12 and a missing one shows as 0.
                        val ps = ((cons.proba_score ?: 0.0) * 100).toInt()
                        Text("Score le plus probable : ${cons.score_exact} (≈ $ps %, risqué)",
                            color = AD.gold, fontSize = 12.sp)
                    }
                }

                resp?.avis?.forEach { ia -> Carte { with(MatchDetailAvisContent(ia)) { Carte() } } }

                // This is shown only after loading ends, when there is neither a consensus nor any
                // individual opinion.
                if (loaded && resp?.avis.isNullOrEmpty() && cons == null)
                    Text("Pas encore d'analyse pour ce match. Elle arrive avant le coup d'envoi.",
                        color = AD.muted, fontSize = 12.sp)
                // The spinner sits below the odds already drawn from item. It disappears once the
                // fetch has ended, whether or not it returned anything.
                if (!loaded) CircularProgressIndicator(color = AD.orange)

                Text("Estimation automatique à partir des cotes du marché, de la forme des équipes et de l'avis des IA. Ce n'est pas une certitude : une victoire « probable » reste perdante dans environ 1 cas sur 4.",
                    color = AD.muted, fontSize = 11.sp)
            }
        },
        containerColor = AD.surface,
    )
}

/**
 * Formatted in Europe/Paris whatever the device zone. If parsing fails, the raw string is cut to
 * its first 16 characters and the "T" becomes a space, so "yyyy-MM-ddTHH:mm…" shows as "yyyy-MM-dd
 * HH:mm".
 */
internal fun heure(debutIso: String?): String =
    try {
        // The pattern expects seconds, a fractional part after a dot and a zone offset such as
        // "+02:00". A string without them makes parse throw and takes the fallback.
        val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.FRANCE)
        val fmt = SimpleDateFormat("HH:mm", Locale.FRANCE).apply {
            timeZone = TimeZone.getTimeZone("Europe/Paris")
        }
        // A null debutIso also ends in the catch, where orEmpty() turns the fallback into an empty
        // string.
        fmt.format(parse.parse(debutIso)!!)
    } catch (e: Exception) { debutIso.orEmpty().take(16).replace("T", " ") }

/**
 * Returns today's date as yyyy-MM-dd in the device's default time zone, not the Europe/Paris zone
 * that heure and jourLibelle use.
 */
private fun aujourdhui(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(java.util.Date())

/**
 * Turns an ISO start into a French day label, using the same parse pattern and Paris zone as
 * heure.
 */
private fun jourLibelle(debutIso: String): String {
    try {
        val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.FRANCE)
        val fmt = SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).apply {
            timeZone = TimeZone.getTimeZone("Europe/Paris")
        }
        // French day and month names come out in lowercase. The longer months are shortened here;
        // other months such as "juillet" or "août" stay in full.
        var s = fmt.format(parse.parse(debutIso)!!)
        // No listed month name contains another, so each replace only touches its own month and
        // the order of the pairs does not matter.
        for ((mois, abrege) in listOf("janvier" to "janv.", "février" to "fév.", "septembre" to "sept.",
            "octobre" to "oct.", "novembre" to "nov.", "décembre" to "déc."))
            s = s.replace(mois, abrege)
        // Only the first letter is capitalised, so "samedi 3 oct." becomes "Samedi 3 oct.". If
        // parsing fails, only the date part (first 10 characters) is shown.
        return s.replaceFirstChar { it.uppercase() }
    } catch (e: Exception) { return debutIso.take(10) }
}

/**
 * Produces the same two-decimal, decimal-comma text as the Cote tile: 2.0 gives "2,00" and null
 * gives "-".
 */
private fun cote(v: Double?) = v?.let { "%.2f".format(it).replace(".", ",") } ?: "-"
