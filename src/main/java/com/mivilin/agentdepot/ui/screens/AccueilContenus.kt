/*
 * Holds fixed display pieces as composable lambdas stored in vals, so callers can pass them
 * straight into layout slots. Each receiver type matches where a piece must go: a tagline inside a
 * column, three posters as lazy list items, and a row label.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.ui.components.Poster
import com.mivilin.agentdepot.ui.theme.AD

object AccueilContenus {
    /**
     * The ColumnScope receiver means this runs only inside a column. The 8.dp spacer adds space
     * above the text, and fillMaxWidth(.7f) caps the text at 70% of the width, for example 210 dp
     * in a 300 dp column.
     */
    internal val accroche: @Composable ColumnScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
        Text(
            "Dépôt crédité automatiquement, coupons chaque jour.",
            color = Color.White.copy(alpha = .85f),
            fontSize = 13.5.sp,
            modifier = Modifier.fillMaxWidth(.7f)
        )
    }

    /**
     * The LazyItemScope receiver makes these posters lazy list items. All three use the same fixed
     * 300 by 150 dp modifier, so they come out the same size.
     */
    internal val afficheGrandsMatchs: @Composable (LazyItemScope.() -> Unit) = {
        Poster("🏆", "Les grands matchs, chaque jour", "Coupons du jour dans l'appli", Color(0xFF1B5FC1), Color(0xFF0B2A5B), Modifier.width(300.dp).height(150.dp))
    }

    internal val afficheDepot: @Composable (LazyItemScope.() -> Unit) = {
        Poster("⚡", "Dépôt en quelques minutes", "Compose, paie, c'est crédité", AD.orange, Color(0xFFB8480A), Modifier.width(300.dp).height(150.dp))
    }

    internal val afficheAnalyses: @Composable (LazyItemScope.() -> Unit) = {
        Poster("🎯", "Confiance & score exact", "Nos analyses du jour", AD.pitch, Color(0xFF0B5A3A), Modifier.width(300.dp).height(150.dp))
    }

    /**
     * Only the colour is set, and the RowScope receiver fits row-shaped content slots.
     */
    internal val toutVoir: @Composable (RowScope.() -> Unit) = {
        Text("Tout voir", color = AD.orange)
    }
}
