/*
 * Holds one bet as a couleur string and a whole-number montant.
 */
package com.mivilin.agentdepot.data.model

data class BetRequest(
    val couleur: String,
    val montant: Int
)
