/*
 * Supplies one fixed under-18 sign-out label as a RowScope composable lambda, shown in the muted
 * theme colour.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.mivilin.agentdepot.ui.theme.AD

object AgeGateContenus {
    internal val moinsDe18Ans: @Composable (RowScope.() -> Unit) = {
        Text("J'ai moins de 18 ans — me déconnecter", color = AD.muted)
    }
}
