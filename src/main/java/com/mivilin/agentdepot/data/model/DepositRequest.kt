/*
 * Immutable deposit payload whose three fields are all required and non-null.
 */
package com.mivilin.agentdepot.data.model

data class DepositRequest(
    val bookmaker: String,
    val bookmaker_id: String,
    val montant: Int
)
