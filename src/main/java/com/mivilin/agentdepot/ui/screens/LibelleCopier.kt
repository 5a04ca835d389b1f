/*
 * Holds one stateless RowScope lambda that draws the orange "Copier" label. Because it is a single
 * object field, every slot that uses it receives that same instance.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.theme.AD

internal object LibelleCopier {
  /**
   * An orange label like "Fermer", passed as RowScope content with no captured state.
   */
  @JvmField
  internal val contenu: @Composable RowScope.() -> Unit = {
    Text(
        text = "Copier",
        color = AD.orange,
    )
  }
}
