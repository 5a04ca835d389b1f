package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.theme.AD

/**
 * Each property is read once from a shared object, so every use gets the same lambda instance. No
 * state is captured.
 */
object ParrainageContenus {
  /**
   * The only entry with a ColumnScope receiver. The button labels are RowScope content, and
   * titreRetrait takes no receiver.
   */
  internal val enPause: @Composable ColumnScope.() -> Unit = {
    Text(text = "Le parrainage est en pause pour le moment. Reviens plus tard.", color = AD.muted)
  }

  internal val actualiser: @Composable RowScope.() -> Unit = { Text(text = "Actualiser", color = AD.orange) }

  internal val copier: @Composable RowScope.() -> Unit = { Text(text = "Copier", color = AD.orange) }

  internal val partager: @Composable RowScope.() -> Unit = { Text(text = "Partager", color = AD.orange) }

  internal val retirer: @Composable RowScope.() -> Unit = { Text(text = "Retirer", color = AD.orange) }

  internal val versRoulette: @Composable RowScope.() -> Unit = { Text(text = "Vers la roulette", color = AD.orange) }

  internal val annuler: @Composable RowScope.() -> Unit = { Text(text = "Annuler", color = AD.muted) }

  internal val titreRetrait: @Composable () -> Unit = { Text(text = "Retirer mes gains de parrainage") }
}
