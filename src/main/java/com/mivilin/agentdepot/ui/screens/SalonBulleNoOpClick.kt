package com.mivilin.agentdepot.ui.screens

// Tap simple sur une bulle : sans effet.
internal object SalonBulleNoOpClick : () -> Unit {
    /**
     * Required by combinedClickable, which takes an onClick; only the long press acts here.
     */
    override fun invoke() {}
}
