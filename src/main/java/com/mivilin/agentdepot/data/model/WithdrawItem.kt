package com.mivilin.agentdepot.data.model

/** Un retrait existant. */
data class WithdrawItem(
    val id: Int,
    val bookmaker: String,
    val bookmaker_id: String,
    val montant: Double,
    val statut: String,
    val cree_le: String
)
