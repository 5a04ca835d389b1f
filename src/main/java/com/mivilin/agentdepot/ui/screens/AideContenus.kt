/*
 * Provides three help-action labels as RowScope composable lambdas, set apart by emphasis: bold,
 * orange accent or muted.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.mivilin.agentdepot.ui.theme.AD

object AideContenus {
    internal val verifierSolde: @Composable (RowScope.() -> Unit) = {
        Text("💰  Vérifier mon solde (${AideCfg.ussd})", fontWeight = FontWeight.Bold)
    }

    internal val appelerOperateur: @Composable (RowScope.() -> Unit) = {
        Text("📞  Appeler mon opérateur", color = AD.orange)
    }

    internal val ecouterExplications: @Composable (RowScope.() -> Unit) = {
        Text("🔊  Écouter ces explications", color = AD.muted)
    }
}
