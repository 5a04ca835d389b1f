package com.mivilin.agentdepot.ui.screens

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mivilin.agentdepot.ui.theme.AD
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Puce selectionnable (orange quand selectionnee). */
@Composable private fun puce(selected: Boolean, onClick: () -> Unit, texte: String) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(texte) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = AD.surface2, labelColor = AD.text, selectedContainerColor = AD.orange, selectedLabelColor = Color(0xFF1A0E03)))
}

/** Heure locale. */
private fun heure(iso: String?): String = try {
    // The pattern requires a literal Z and exactly three millisecond digits. Without the UTC zone,
    // the Z is ignored and the time is read as local.
    val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // A null or non-matching input fails to parse and yields "". Output uses the device zone, so
    // 18:30:00.000Z shows 20:30 at UTC+2.
    SimpleDateFormat("HH:mm", Locale.FRANCE).format(utc.parse(iso ?: "")!!)
} catch (e: Exception) { "" }

/** Libelle du pick lisible. */
private fun libPick(dom: String, ext: String, pick: String?): String? = when (pick) {
    "1" -> "$dom gagne"; "2" -> "$ext gagne"; "N" -> "Match nul"
    "1N" -> "$dom ou nul"; "N2" -> "$ext ou nul"; "12" -> "$dom ou $ext (pas de nul)"
    else -> pick
}

/** Accord exploitable : bool true ou 1. */
private fun accordOk(a: Any?): Boolean = a == true || a == 1 || a == 1.0 || a == "1"
