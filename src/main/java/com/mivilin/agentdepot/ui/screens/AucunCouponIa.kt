/*
 * Stores a composable that shows a muted French notice saying the day has no coupon yet.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.theme.AD

internal object AucunCouponIa {
  @JvmField
  internal val contenu: @Composable ColumnScope.() -> Unit = {
    Text(
        text =
            "Pas encore de coupon pour ce jour. Ils sont générés dès que les analyses sont prêtes.",
        color = AD.muted,
    )
  }
}
