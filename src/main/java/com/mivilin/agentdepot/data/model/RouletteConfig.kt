/*
 * Immutable settings: Int bounds and factors, duree_secondes, and a couleurs string list.
 */
package com.mivilin.agentdepot.data.model

data class RouletteConfig(
    val mise_min: Int,
    val mise_max: Int,
    val multiplicateur: Int,
    val depot_min: Int,
    val retrait_min: Int,
    val duree_secondes: Int,
    val couleurs: List<String>
)
