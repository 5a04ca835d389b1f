/*
 * Immutable record of one deposit; only bookmaker_id may be null.
 */
package com.mivilin.agentdepot.data.model

data class DepositItem(
    val id: Int, val statut: String, val montant: Int,
    val bookmaker: String, val bookmaker_id: String?, val cree_le: String
)
