/*
 * Shows a SIM card's bold heading with slots numbered from one, so slot 0 reads as SIM 1.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.SimCardTitle(sim: SimInfo) {
    Text("SIM ${sim.slot + 1} — ${sim.operateur}", fontWeight = FontWeight.Bold)
}
