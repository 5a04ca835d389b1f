package com.mivilin.agentdepot.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.SessionManager

/** Lance la composition du code avec le choix de SIM. */
private suspend fun choisirSim(
    code: String, ctx: Context, session: SessionManager,
    choixSim: MutableState<Pair<String, List<SimInfo>>?>
) = composer(ctx, session, choixSim, code)
