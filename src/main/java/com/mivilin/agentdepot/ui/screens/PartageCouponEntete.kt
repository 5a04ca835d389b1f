package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.model.CouponIa
import com.mivilin.agentdepot.ui.theme.AD

// En-tête d'un coupon IA : titre, nombre de sélections avec un pick et cote totale.
@Composable
internal fun ColumnScope.PartageCouponEntete(c: CouponIa) {
    Text("🤖 " + c.titre, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // Only selections with a pick count, so a coupon whose picks are all null shows 0.
    val n = c.selections.count { it.pick != null }
    // The odds suffix is left out when cote_totale is null.
    Text(
        "$n sélection(s)" + (c.cote_totale?.let { " · cote ≈ $it" } ?: ""),
        color = AD.muted, fontSize = 12.sp
    )
}
