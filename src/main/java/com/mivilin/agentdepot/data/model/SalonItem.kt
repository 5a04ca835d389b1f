/*
 * Immutable data class holding one salon's id, name, optional description, member counts and
 * joined flag.
 */
package com.mivilin.agentdepot.data.model

data class SalonItem(
    val id: String,
    val nom: String,
    val description: String?,
    val max_membres: Int,
    val membres: Int,
    val rejoint: Boolean
)
