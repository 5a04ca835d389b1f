/*
 * Groups four separately nullable MatchItem lists into one record.
 */
package com.mivilin.agentdepot.data.model

data class MatchsAccueil(
    val direct: List<MatchItem>?,
    val chauds: List<MatchItem>?,
    val aujourdhui: List<MatchItem>?,
    val demain: List<MatchItem>?,
)
