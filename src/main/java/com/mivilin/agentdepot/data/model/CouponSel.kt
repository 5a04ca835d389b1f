/*
 * Holds one selection as an immutable data class; every field is nullable and accord is typed Any.
 */
package com.mivilin.agentdepot.data.model

data class CouponSel(
    val match_id: String?,
    val domicile: String?,
    val exterieur: String?,
    val ligue: String?,
    val debut: String?,
    val pick: String?,
    val libelle: String?,
    val cote: Double?,
    val proba: Double?,
    val confiance: Int?,
    val accord: Any?,
    val resume: String?
)
