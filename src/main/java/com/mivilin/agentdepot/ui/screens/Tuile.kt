package com.mivilin.agentdepot.ui.screens

@Suppress("unused", "RedundantIf", "RedundantSuppression", "REDUNDANT_EXPRESSION", "REDUNDANT_LABEL")
internal data class Tuile(
	val icone: String,
	val titre: String,
	val sous: String,
	val cible: String
)
