package com.mivilin.agentdepot.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.SessionManager

/** Suite de la demande de permission d'appel : lance la composition du code. */
private suspend fun permissionAppelCoroutine(
    c: String,
    ctx: Context,
    session: SessionManager,
    choixSim: MutableState<Pair<String, List<SimInfo>>?>
) {
    // c comes first here but last in this call, so keep the argument order in mind.
    composer(ctx, session, { choixSim.value = it }, c)
}
