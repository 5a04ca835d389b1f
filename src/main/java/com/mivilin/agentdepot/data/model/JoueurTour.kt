/*
 * Pairs a player name with its MiseResultat list and integer mise_totale and gain values.
 */
package com.mivilin.agentdepot.data.model

data class JoueurTour(
    val nom: String,
    val mises: List<MiseResultat>,
    val mise_totale: Int,
    val gain: Int
)
