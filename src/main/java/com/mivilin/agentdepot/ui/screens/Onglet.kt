/*
 * Defines the fixed set of screen tabs as an enum, each with a display label, a filled Material
 * icon and a visibility flag that defaults to true.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and its place in entries; the first five keep
 * visible at its default of true.
 */
enum class Onglet(val libelle: String, val icone: ImageVector, val visible: Boolean = true) {
    ACCUEIL("Accueil", Icons.Filled.Home),
    DEPOT("Dépôt", Icons.Filled.AddCircle),
    ROULETTE("Roulette", Icons.Filled.Casino),
    COUPONS("Pronos", Icons.Filled.SportsSoccer),
    PLUS("Plus", Icons.Filled.MoreHoriz),
    /**
     * This constant and every one after it pass visible = false.
     */
    RETRAIT("Retrait", Icons.Filled.Payments, visible = false),
    COMPTE("Compte", Icons.Filled.Person, visible = false),
    LONAB("LONAB", Icons.Filled.Description, visible = false),
    PARRAINAGE("Parrainage", Icons.Filled.CardGiftcard, visible = false),
    TV("TV", Icons.Filled.LiveTv, visible = false),
    AIDE("Aide", Icons.Filled.Help, visible = false),
    COMMUNAUTE("Communauté", Icons.Filled.Forum, visible = false),
    /**
     * RECHARGE reuses DEPOT's AddCircle icon, so the icon alone does not identify a tab.
     */
    RECHARGE("Recharge", Icons.Filled.AddCircle, visible = false),
}
