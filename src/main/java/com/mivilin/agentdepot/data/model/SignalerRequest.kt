/*
 * Carries a salon id, an integer author id and a text excerpt.
 */
package com.mivilin.agentdepot.data.model

data class SignalerRequest(
    val salon_id: String,
    val auteur_id: Int,
    val extrait: String
)
