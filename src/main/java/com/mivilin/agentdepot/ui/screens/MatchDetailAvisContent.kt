/*
 * Renders one AI opinion as a bold summary line followed by its reason in muted colour.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.ui.theme.AD

internal class MatchDetailAvisContent(
	private val a: com.mivilin.agentdepot.data.model.AvisIa
) {
	@Composable public fun ColumnScope.Carte() {
		// A null source_nom, libelle or confiance falls back to source, pick or 0.
		Text("${a.source_nom ?: a.source} : ${a.libelle ?: a.pick} (${a.confiance ?: 0} %)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
		Text(a.raison ?: "", color = AD.muted, fontSize = 12.sp)
	}
}
