package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.mivilin.agentdepot.data.model.TvMatchChaine

/** Titre affiché sur la ligne d'une chaîne trouvée par la recherche. */
@Composable
private fun RowScope.ChaineTitre(c: TvMatchChaine) {
    // With maxLines = 1 the row stays one line high and longer names are cut off.
    Text(
        "▶ ${c.nom}",
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
