package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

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
