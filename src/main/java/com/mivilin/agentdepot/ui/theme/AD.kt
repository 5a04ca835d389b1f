/*
 * Holds the app's fixed dark colour palette as ARGB Color constants in one object, so screens take
 * shared colours from AD instead of repeating hex values.
 */
package com.mivilin.agentdepot.ui.theme

import androidx.compose.ui.graphics.Color

/** Palette de l'application (thème sombre « stade »). */
object AD {
    val bg = Color(0xFF0A1020)
    val surface = Color(0xFF131B2E)
    val surface2 = Color(0xFF1E2840)
    val block = Color(0xFF0F1728)
    val line = Color(0xFF2A3653)
    val text = Color(0xFFF2F5FB)
    val muted = Color(0xFF98A3BC)
    val orange = Color(0xFFFF8A1F)
    val gold = Color(0xFFF5C542)
    val pitch = Color(0xFF2ECC71)
    val red = Color(0xFFEF5350)
    val blue = Color(0xFF4C8DF6)
}
