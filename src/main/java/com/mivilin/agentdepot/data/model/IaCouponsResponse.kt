/*
 * Groups CouponIa lists under string day keys, with a nullable bilan and nullable avertissement
 * text.
 */
package com.mivilin.agentdepot.data.model

data class IaCouponsResponse(
    val jours: Map<String, List<CouponIa>>,
    val bilan: BilanIa?,
    val avertissement: String?
)
