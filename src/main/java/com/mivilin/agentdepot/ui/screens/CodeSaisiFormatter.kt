/*
 * Normalizes typed text before storing it in codeSaisi.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

internal class CodeSaisiFormatter(
    private val codeSaisi: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(v: String) {
        // Uppercases, drops non-alphanumerics, then keeps eight characters: "ab-12 cd" becomes
        // "AB12CD".
        codeSaisi.value = v.uppercase().filter { it.isLetterOrDigit() }.take(8)
    }

}
