/*
 * Renders one member's key card inside a caller's column; accepting a changed key goes through the
 * repository, then bumps a shared counter so the caller can recompose with updated state.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.chat.ChatRepo
import com.mivilin.agentdepot.data.model.MembreChat
import com.mivilin.agentdepot.ui.theme.AD

// Carte d'un membre : pseudo, empreinte de sa clé et, si elle a changé,
// un avertissement avec un bouton pour l'accepter.
@Composable
internal fun ColumnScope.EmpreintesCarteMembre(
    m: MembreChat, repo: ChatRepo, change: Boolean, salonId: String, maj: MutableIntState
) {
    Text(
        m.pseudo + if (m.verifie) "  ✓ numéro vérifié" else "",
        fontSize = 13.sp, fontWeight = FontWeight.Bold
    )
    // The fingerprint turns gold when the key changed, matching the warning shown below it.
    Text(
        repo.empreinteDe(m),
        color = if (change) AD.gold else AD.text,
        fontWeight = FontWeight.Bold
    )
    if (change) {
        Text(
            "⚠ Cette clé a changé depuis la dernière fois (réinstallation de " +
                "l'appli, ou interception).",
            color = AD.gold, fontSize = 12.sp
        )
        // On click, the key is accepted for this room and member, then maj is incremented (e.g. 3
        // to 4) so composables reading it recompose.
        TextButton(onClick = {
            repo.accepter(salonId, m.id)
            maj.intValue = maj.intValue + 1
        }) {
            Text("La connaître et l'approuver désormais")
        }
    }
}
