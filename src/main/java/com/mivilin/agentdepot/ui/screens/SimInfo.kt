/*
 * Describes one SIM; estOrange matches the operator name case-insensitively.
 */
package com.mivilin.agentdepot.ui.screens

data class SimInfo(
	val slot: Int,
	val operateur: String,
	val subId: Int
) {
	val estOrange: Boolean
		get() = operateur.contains("orange", ignoreCase = true)
}
