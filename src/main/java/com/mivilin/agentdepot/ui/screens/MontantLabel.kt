/*
 * Shows an amount as text formatted by fcfa.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.agentdepot.ui.components.fcfa

@Composable
fun MontantLabel(m: Int) { Text(fcfa(m)) }
