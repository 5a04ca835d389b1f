/*
 * Shows the Pronos title, a horizontally scrolling row of four chips and, below them, the selected
 * segment's screen. Each chip writes its index into the remembered segment state, which the when
 * block reads to choose the content.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * segmentInitial only seeds the state: remember has no key, so a later change to the argument is
 * ignored.
 */
@Composable
fun PronosScreen(segmentInitial: Int = 0) {
    // Segments des Pronos : 0 = Matchs, 1 = Coupons IA, 2 = Agent, 3 = Communauté.
    // L'état est restreint à l'écran via remember.
    val segment = remember { mutableIntStateOf(segmentInitial) }
    Column(Modifier.fillMaxSize()) {
        Text("Pronos", style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list index is the segment number, so the label order must match the when
            // branches below.
            listOf("⚽ Matchs", "🤖 Coupons IA", "📋 Agent", "💬 Communauté").forEachIndexed { i, label ->
                puce(selected = segment.intValue == i, onClick = { segment.intValue = i }, texte = label)
            }
        }
        Spacer(Modifier.height(6.dp))
        // weight(1f) gives the content all the height left after the title, chips and spacer.
        Box(Modifier.weight(1f)) {
            // Values outside 0 to 2, such as a segmentInitial of 7, fall to else and show
            // CommunauteScreen.
            when (segment.intValue) {
                0 -> MatchsScreen()
                1 -> CouponsIaScreen()
                2 -> CouponsScreen()
                else -> CommunauteScreen()
            }
        }
    }
}
