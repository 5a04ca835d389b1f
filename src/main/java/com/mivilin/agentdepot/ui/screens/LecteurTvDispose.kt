/*
 * Cleanup that runs when the TV player effect leaves composition: it detaches the listener, frees
 * the player, then unlocks screen orientation.
 */
package com.mivilin.agentdepot.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Libère le lecteur et rend l'orientation de l'écran libre à la sortie.
 */
private class LecteurTvDispose(
    private val exo: ExoPlayer,
    private val listener: Player.Listener,
    private val activite: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the listener first stops callbacks during release.
        exo.removeListener(listener)
        exo.release()
        // Skipped when no activity was given.
        activite?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
