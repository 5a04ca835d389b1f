/*
 * Immutable record with Int id and montant, plus String mode, statut and cree_le.
 */
package com.mivilin.agentdepot.data.model

data class RetraitWallet(
    val id: Int,
    val montant: Int,
    val mode: String,
    val statut: String,
    val cree_le: String
)
