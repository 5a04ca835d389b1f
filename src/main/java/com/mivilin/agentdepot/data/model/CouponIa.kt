/*
 * Immutable coupon record where id through selections are always present and every later field may
 * be null, including cree_le, which Coupon requires.
 */
package com.mivilin.agentdepot.data.model

data class CouponIa(
    val id: Int,
    val jour: String,
    val type: String,
    val titre: String,
    val selections: List<CouponSel>,
    val cote_totale: Double?,
    val proba_combinee: Double?,
    val confiance: Int?,
    val analyse: String?,
    val code_coupon: String?,
    val sources: List<String>?,
    val statut: String?,
    val cree_le: String?,
    val genere_par_ia: Boolean?
)
