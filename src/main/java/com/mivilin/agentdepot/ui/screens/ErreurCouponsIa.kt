/*
 * Stores a composable that shows a French message, in the theme's red, saying the coupons could
 * not be loaded.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.theme.AD

internal object ErreurCouponsIa {
  /**
   * The same static, Column-scoped slot shape as the empty-coupon notice.
   */
  @JvmField
  internal val contenu: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Impossible de charger les coupons.",
        color = AD.red,
    )
  }
}
