package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.SalonsResponse

// Recharge la liste des salons.
internal suspend fun chargerSalons(salons: MutableState<SalonsResponse?>) = chargerCommunaute(salons)
