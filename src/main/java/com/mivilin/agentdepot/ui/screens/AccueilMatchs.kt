/*
 * Shows a home-screen row of live and hot matches, refreshed from the API every minute, with a
 * detail view for one match. A looping effect fills the accueil state. The list puts live matches
 * first, then the hot matches whose id is not already among them. The detail state is passed to
 * the row's item content. While it holds a match, MatchDetail is shown, and its callback sets it
 * back to null.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.MatchItem
import com.mivilin.agentdepot.data.model.MatchsAccueil
import kotlinx.coroutines.delay

@Composable
fun AccueilMatchs(voirTout: () -> Unit) {
    // Stays null until a fetch succeeds; a null response body also resets it, which hides the
    // section.
    var accueil by remember { mutableStateOf<MatchsAccueil?>(null) }
    val detail = remember { mutableStateOf<MatchItem?>(null) }

    // Actualisation automatique toutes les minutes tant que l'accueil est affiché ;
    // une erreur réseau est ignorée jusqu'à la prochaine tentative.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                accueil = RetrofitClient.api.matchsAccueil().body()
            } catch (e: Exception) {
            }
            // The wait comes after each attempt, so the first fetch runs at once; the loop stops
            // when the effect leaves composition.
            delay(60_000)
        }
    }

    val direct = accueil?.direct.orEmpty()
    val chauds = accueil?.chauds.orEmpty()
    // Nothing is drawn while loading, or when both lists are empty.
    if (direct.isEmpty() && chauds.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (direct.isNotEmpty()) "🔴 En direct et matchs chauds" else "🔥 Matchs chauds", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = voirTout, content = AccueilContenus.toutVoir)
        }
        // Example: live ids [1,2] and hot ids [2,3] give [1,2,3]; duplicates within one list are
        // kept.
        val liste = direct + chauds.filter { m -> direct.none { it.id == m.id } }
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(liste.size, contentType = AccueilMatchsItemsContentType(AccueilMatchsItemsNoContentType, liste)) { with(AccueilMatchsItemContent(liste, detail)) { invoke(it) } }
        }
    }
    detail.value?.let { MatchDetail(it) { detail.value = null } }
}
