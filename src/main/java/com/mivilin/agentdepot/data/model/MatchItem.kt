/*
 * Immutable match record whose id, domicile and exterieur are required while every other field is
 * nullable, and whose ia nests a MatchIa.
 */
package com.mivilin.agentdepot.data.model

data class MatchItem(
    val id: String,
    val ligue: String?,
    val domicile: String,
    val exterieur: String,
    val debut: String?,
    val statut: String?,
    val minute: String?,
    val score_dom: Int?,
    val score_ext: Int?,
    val cote_1: Double?,
    val cote_n: Double?,
    val cote_2: Double?,
    val forme_dom: String?,
    val forme_ext: String?,
    val priorite: Int?,
    val ia: MatchIa?,
)
