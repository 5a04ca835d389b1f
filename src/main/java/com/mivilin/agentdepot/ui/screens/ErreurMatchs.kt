/*
 * Stores a composable that shows a red French error saying the matches could not load, and asks
 * the user to check the connection.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.theme.AD

internal object ErreurMatchs {
  @JvmField
  internal val contenu: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Impossible de charger les matchs. Vérifie ta connexion.",
        color = AD.red,
    )
  }
}
