package com.mivilin.agentdepot.data.model

/** Pays du programme TV. */
data class TvPays(
    val nom: String,
    val n: Int,
    val sport: Int?
)
