/*
 * Holds one entry of a match's chaines list: id, nom and a nullable logo.
 */
package com.mivilin.agentdepot.data.model

data class TvMatchChaine(
    val id: Int,
    val nom: String,
    val logo: String?
)
