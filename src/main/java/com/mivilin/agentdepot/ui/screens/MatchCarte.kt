/*
 * Renders one match as a clickable card. The header shows the league on the left and, on the
 * right, either a red live marker with the minute or the kickoff time from heure. Below it,
 * LigneEquipe draws one row per team, followed by an optional row of 1/N/2 odds and an optional AI
 * pick line.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.model.MatchItem
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD

@Composable
fun MatchCarte(m: MatchItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only the exact status "en_cours" counts as live; any other value, including null, shows the
    // kickoff time instead.
    val direct = m.statut == "en_cours"
    Carte(modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the league the leftover width, so the live or time label on the
            // right keeps its full size; a null league shows as empty text.
            Text(m.ligue ?: "", color = AD.muted, fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
            if (direct) Text("● EN DIRECT ${m.minute ?: ""}", color = AD.red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            else Text(heure(m.debut), color = AD.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        LigneEquipe(m.domicile, m.score_dom, m.forme_dom)
        LigneEquipe(m.exterieur, m.score_ext, m.forme_ext)
        // Cotes 1 / N / 2
        if (m.cote_1 != null) {
            // The odds row depends only on cote_1 being non-null; cote_n and cote_2 are passed to
            // Cote unchecked.
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Cote("1", m.cote_1)
                Cote("N", m.cote_n)
                Cote("2", m.cote_2)
            }
        }
        val ia = m.ia
        // The AI line appears only when ia exists and libPick returns a label; a null confiance
        // prints as "0 %".
        val pick = libPick(m.domicile, m.exterieur, ia?.pick)
        if (ia != null && pick != null) {
            Text(
                "🤖 IA : $pick · confiance ${ia.confiance ?: 0} %" +
                    if (accordOk(ia.accord)) " · avis concordants" else "",
                color = AD.pitch, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
