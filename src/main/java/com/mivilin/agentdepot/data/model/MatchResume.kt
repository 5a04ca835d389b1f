/*
 * Slimmer MatchItem counterpart sharing its field names but omitting minute, scores, forme,
 * priorite and ia.
 */
package com.mivilin.agentdepot.data.model

data class MatchResume(
    val id: String,
    val ligue: String?,
    val domicile: String,
    val exterieur: String,
    val debut: String?,
    val statut: String?,
    val cote_1: Double?,
    val cote_n: Double?,
    val cote_2: Double?,
)
