/*
 * Immutable value holding a tile's icone, titre, sous and cible strings.
 */
package com.mivilin.agentdepot.ui.screens

internal data class Tuile(
	val icone: String,
	val titre: String,
	val sous: String,
	val cible: String
)
