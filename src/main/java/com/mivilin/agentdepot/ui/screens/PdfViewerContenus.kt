/*
 * Groups three orange composable labels for a PDF viewer's controls, each typed for a Row slot: a
 * back label and the minus and plus zoom symbols.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.ui.theme.AD

object PdfViewerContenus {
  internal val retour: @Composable RowScope.() -> Unit = {
    Text(
        text = "‹ Retour",
        color = AD.orange,
    )
  }

  /**
   * 20 sp enlarges this single-character symbol, while the back label keeps the inherited text
   * size.
   */
  internal val zoomMoins: @Composable RowScope.() -> Unit = {
    Text(
        text = "−",
        color = AD.orange,
        fontSize = 20.sp,
    )
  }

  internal val zoomPlus: @Composable RowScope.() -> Unit = {
    Text(
        text = "+",
        color = AD.orange,
        fontSize = 20.sp,
    )
  }
}
