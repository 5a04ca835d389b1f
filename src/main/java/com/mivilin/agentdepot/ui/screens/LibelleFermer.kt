/*
 * Holds one stateless RowScope lambda that draws the orange "Fermer" label. MatchDetail passes it
 * as the content of its close TextButton.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.theme.AD

internal object LibelleFermer {
  /**
   * This is row-scoped content, so it fits a RowScope slot such as button content.
   */
  @JvmField
  internal val contenu: @Composable RowScope.() -> Unit = {
    Text(
        text = "Fermer",
        color = AD.orange,
    )
  }
}
