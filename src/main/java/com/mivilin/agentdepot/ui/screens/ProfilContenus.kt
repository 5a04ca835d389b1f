/*
 * Stores an orange composable label for a Row slot, saying the user has sent the message and
 * offering to refresh.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.theme.AD

object ProfilContenus {
  internal val actualiser: @Composable RowScope.() -> Unit = {
    Text(
        text = "J'ai envoyé le message — actualiser",
        color = AD.orange,
    )
  }
}
