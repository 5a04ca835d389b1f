/*
 * Shows the validation button label, swapping it for a waiting text while the loading flag shared
 * with the validation action is set.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.ui.theme.AD

/** Libellé du bouton de validation, qui indique l'attente pendant l'envoi. */
internal class MontantDialogButtonText(
    private val charge: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        // Reading charge.value here makes the label recompose each time that flag changes.
        Text(
            if (charge.value) "Patiente…" else "Valider",
            color = AD.orange,
        )
    }
}
