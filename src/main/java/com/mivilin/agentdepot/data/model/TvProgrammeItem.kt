package com.mivilin.agentdepot.data.model

/** Un match du programme TV. */
data class TvProgrammeItem(
    val id: String,
    val ligue: String?,
    val domicile: String,
    val exterieur: String,
    val debut: String?,
    val statut: String?,
    val minute: String?,
    val chaines: List<TvMatchChaine>
)
