/*
 * Holds a stream's numeric id with its name and url as plain strings.
 */
package com.mivilin.agentdepot.data.model

data class TvFlux(
    val id: Int,
    val nom: String,
    val url: String
)
