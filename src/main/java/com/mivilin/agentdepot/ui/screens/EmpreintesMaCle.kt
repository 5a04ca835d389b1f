/*
 * Shows the user's own key fingerprint under a small muted label, in the same gold used for a
 * changed member key.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.chat.ChatRepo
import com.mivilin.agentdepot.ui.theme.AD

// Affiche l'empreinte de sa propre clé.
@Composable
internal fun ColumnScope.EmpreintesMaCle(repo: ChatRepo) {
    Text("Ta clé", color = AD.muted, fontSize = 11.sp)
    // A null fingerprint from the repository shows a placeholder word instead.
    Text(
        repo.monEmpreinte() ?: "indisponible",
        color = AD.gold, fontWeight = FontWeight.ExtraBold
    )
}
