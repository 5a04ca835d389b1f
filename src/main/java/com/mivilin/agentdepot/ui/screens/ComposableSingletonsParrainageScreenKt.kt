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
object ComposableSingletonsParrainageScreenKt {
  /**
   * The only entry with a ColumnScope receiver. Lambdas 2–7 are RowScope content, and lambda 8
   * takes no receiver.
   */
  internal val lambda_1: @Composable ColumnScope.() -> Unit =
      ComposableSingletonsParrainageScreenKt1.lambda

  internal val lambda_2: @Composable RowScope.() -> Unit = ComposableSingletonsParrainageScreenKt2.lambda

  internal val lambda_3: @Composable RowScope.() -> Unit = ComposableSingletonsParrainageScreenKt3.lambda

  internal val lambda_4: @Composable RowScope.() -> Unit = ComposableSingletonsParrainageScreenKt4.lambda

  internal val lambda_5: @Composable RowScope.() -> Unit = ComposableSingletonsParrainageScreenKt5.lambda

  internal val lambda_6: @Composable RowScope.() -> Unit = ComposableSingletonsParrainageScreenKt6.lambda

  internal val lambda_7: @Composable RowScope.() -> Unit = ComposableSingletonsParrainageScreenKt7.lambda

  internal val lambda_8: @Composable () -> Unit = ComposableSingletonsParrainageScreenKt8.lambda
}

internal object ComposableSingletonsParrainageScreenKt1 {
  @JvmField
  internal val lambda: @Composable ColumnScope.() -> Unit = {
    Text(text = "Le parrainage est en pause pour le moment. Reviens plus tard.", color = AD.muted)
  }
}

internal object ComposableSingletonsParrainageScreenKt2 {
  @JvmField
  internal val lambda: @Composable RowScope.() -> Unit = { Text(text = "Actualiser", color = AD.orange) }
}

internal object ComposableSingletonsParrainageScreenKt3 {
  @JvmField
  internal val lambda: @Composable RowScope.() -> Unit = { Text(text = "Copier", color = AD.orange) }
}

internal object ComposableSingletonsParrainageScreenKt4 {
  @JvmField
  internal val lambda: @Composable RowScope.() -> Unit = { Text(text = "Partager", color = AD.orange) }
}

internal object ComposableSingletonsParrainageScreenKt5 {
  @JvmField
  internal val lambda: @Composable RowScope.() -> Unit = { Text(text = "Retirer", color = AD.orange) }
}

internal object ComposableSingletonsParrainageScreenKt6 {
  @JvmField
  internal val lambda: @Composable RowScope.() -> Unit = { Text(text = "Vers la roulette", color = AD.orange) }
}

internal object ComposableSingletonsParrainageScreenKt7 {
  @JvmField
  internal val lambda: @Composable RowScope.() -> Unit = { Text(text = "Annuler", color = AD.muted) }
}

internal object ComposableSingletonsParrainageScreenKt8 {
  @JvmField
  internal val lambda: @Composable () -> Unit = { Text(text = "Retirer mes gains de parrainage") }
}
