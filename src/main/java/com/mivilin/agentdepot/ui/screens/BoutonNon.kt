/*
 * Renders the "Non, garder" button, which only closes the cancel confirmation by setting
 * confirmerAnnulation to false and leaves the deposit untouched.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class BoutonNon(
    private val confirmerAnnulation: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                // remember keeps the same click lambda across recompositions.
                TextButton(onClick = remember { { confirmerAnnulation.value = false } }) {
                    Text("Non, garder")
                }
    }

}
