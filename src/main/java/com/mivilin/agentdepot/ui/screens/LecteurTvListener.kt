/*
 * Player listener that updates shared playback state and reports each outcome through signaler:
 * true whenever playback becomes ready, false on an error.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.mivilin.agentdepot.data.model.TvChaine
import kotlinx.coroutines.CoroutineScope

private class LecteurTvListener(
    private val pret: MutableState<Boolean>,
    private val erreur: MutableState<String?>,
    private val scope: CoroutineScope,
    private val signale: MutableState<Boolean>,
    private val chaine: TvChaine,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Only the ready state acts; buffering, idle and ended states leave everything unchanged.
        if (playbackState == Player.STATE_READY) {
            pret.value = true
            // Clears any earlier error message, so a stream that recovers hides it.
            erreur.value = null
            signaler(scope, signale, chaine, true)
        }
    }

    override fun onPlayerError(e: PlaybackException) {
        erreur.value = "Cette chaîne ne répond pas pour le moment. Essaie-en une autre."
        signaler(scope, signale, chaine, false)
    }
}
