/*
 * Button label that shows a waiting text while charge is true and the send text otherwise; reading
 * charge.value makes it recompose when charge flips.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.ui.theme.AD

internal class RetraitPwSendLabel(
    private val charge: MutableState<Boolean>,
) {

    @Composable
    fun RowScope.invoke() {
        Text(if (charge.value) "Patiente…" else "Envoyer", color = AD.orange)
    }

}
