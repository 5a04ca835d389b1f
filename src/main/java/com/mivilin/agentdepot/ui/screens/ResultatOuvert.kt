/*
 * Immutable value pairing an id and couleur string with its mises list.
 */
package com.mivilin.agentdepot.ui.screens

internal data class ResultatOuvert(
	val id: Int,
	val couleur: String,
	val mises: List<com.mivilin.agentdepot.data.model.MiseResultat>
)
