package com.mivilin.agentdepot.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Retire FLAG_SECURE de la fenêtre de l'activité quand on quitte l'écran Communauté.
 */
class CommunauteDisposeEffect internal constructor(private val activite: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // Either the activity or its window may be null, which makes this a no-op.
        activite?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
