package com.mivilin.agentdepot.ui.screens

import android.content.Context

import com.mivilin.agentdepot.data.SessionManager

/** Lance la composition du code avec le choix de SIM. */
internal suspend fun appelerCode(
    code: String, ctx: Context, session: SessionManager,
    choixSim: (Pair<String, List<SimInfo>>) -> Unit
) = composer(ctx, session, choixSim, code)
