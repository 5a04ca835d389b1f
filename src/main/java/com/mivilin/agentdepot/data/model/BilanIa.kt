/*
 * Summary over a number of jours: coupon and selection win and loss counts, with their rates, and
 * every field nullable.
 */
package com.mivilin.agentdepot.data.model

data class BilanIa(
    val jours: Int?,
    val coupons_regles: Int?,
    val coupons_gagnes: Int?,
    val taux_coupons: Double?,
    val selections_gagnees: Int?,
    val selections_perdues: Int?,
    val taux_selections: Double?
)
