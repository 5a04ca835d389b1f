package com.mivilin.agentdepot.ui.screens

@Suppress("unused", "RedundantIf", "RedundantSuppression", "REDUNDANT_EXPRESSION", "REDUNDANT_LABEL")
internal data class ResultatOuvert(
	val id: Int,
	val couleur: String,
	val mises: List<com.mivilin.agentdepot.data.model.MiseResultat>
)
