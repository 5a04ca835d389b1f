/*
 * One info card, with optional target tab and button label.
 */
package com.mivilin.agentdepot.ui.screens

internal data class Fiche(val icone: String, val titre: String, val texte: String, val aller: Onglet? = null, val bouton: String = "")
