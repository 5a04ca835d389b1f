/*
 * Describes one channel; every field other than id and nom may be null.
 */
package com.mivilin.agentdepot.data.model

data class TvChaine(
    val id: Int,
    val nom: String,
    val groupe: String?,
    val logo: String?,
    val sport: Int?,
    val direct: Int?,
    val latence_ms: Int?
)
