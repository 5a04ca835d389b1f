/*
 * Keeps only the digits of the typed number, so spaces or a leading plus sign are dropped.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

internal class NumeroFilter(
    private val numero: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(s: String) {
        numero.value = s.filter { it.isDigit() }
    }

}
