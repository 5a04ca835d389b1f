/*
 * Shared screen helpers: a themed Compose filter chip, a French label for pick codes built from
 * the two team names (unknown codes and null pass through unchanged), and a check that an untyped
 * agreement value counts as yes (true, 1, 1.0 or "1").
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mivilin.agentdepot.ui.theme.AD

/** Puce selectionnable (orange quand selectionnee). */
@Composable internal fun puce(selected: Boolean, onClick: () -> Unit, texte: String) {
    // Selection is not stored here; the caller must flip selected in onClick. Selected chips turn
    // AD.orange with a fixed dark label.
    FilterChip(selected = selected, onClick = onClick, label = { Text(texte) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = AD.surface2, labelColor = AD.text, selectedContainerColor = AD.orange, selectedLabelColor = Color(0xFF1A0E03)))
}

/** Libelle du pick lisible. */
internal fun libPick(dom: String, ext: String, pick: String?): String? = when (pick) {
    "1" -> "$dom gagne"; "2" -> "$ext gagne"; "N" -> "Match nul"
    "1N" -> "$dom ou nul"; "N2" -> "$ext ou nul"; "12" -> "$dom ou $ext (pas de nul)"
    else -> pick
}

/** Accord exploitable : bool true ou 1. */
internal fun accordOk(a: Any?): Boolean = a == true || a == 1 || a == 1.0 || a == "1"
