/*
 * Snapshot with required solde, actif and config; tour, dernier and all three lists are nullable,
 * so readers must handle their absence.
 */
package com.mivilin.agentdepot.data.model

data class RouletteEtat(
    val maintenant: String,
    val actif: Boolean,
    val solde: Int,
    val config: RouletteConfig,
    val tour: RouletteTour?,
    val mes_mises: List<MiseCouleur>?,
    val dernier: RouletteDernier?,
    val rejouer: List<MiseCouleur>?,
    val resultats: List<ResultatTour>?
)
