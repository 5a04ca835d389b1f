package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.mivilin.agentdepot.ui.theme.AD

/** Libellé du bouton de validation, qui indique l'attente pendant l'envoi. */
private class MontantDialogButtonText(
    private val charge: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer, p2: Int,
    ) {
        // When the flag check passes and the composer is skipping, the group is left as is and the
        // label is not recomposed.
        if (p2 and 0x51 == 0x10 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            // Tracing only happens while a trace is running, and this start pairs with the end
            // call below.
            if (isTraceInProgress()) {
                traceEventStart(
                    112998826,
                    p2,
                    -1,
                    "com.mivilin.agentdepot.ui.screens.MontantDialog.<anonymous>.<anonymous> (ParrainageScreen.kt:186)",
                )
            }
            // Reading charge.value here makes the label recompose whenever the sending state
            // changes.
            Text(
                if (charge.value) "Patiente…" else "Valider",
                color = AD.orange,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
