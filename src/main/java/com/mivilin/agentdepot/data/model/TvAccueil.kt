/*
 * Groups a list of programme items with a list of TvChaine entries under sport.
 */
package com.mivilin.agentdepot.data.model

data class TvAccueil(
    val programme: List<TvProgrammeItem>,
    val sport: List<TvChaine>
)
