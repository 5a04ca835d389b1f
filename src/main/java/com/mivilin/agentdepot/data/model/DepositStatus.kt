/*
 * Holds a deposit record: id, statut, montant and bookmaker are non-null, and every later field is
 * nullable.
 */
package com.mivilin.agentdepot.data.model

/**
 * Only nom_joueur has a default, so callers may omit it.
 */
data class DepositStatus(
    val id: Int,
    val statut: String,
    val montant: Int,
    val bookmaker: String,
    val bookmaker_id: String?,
    val bookmaker_nom: String?,
    val motif: String?,
    val cree_le: String?,
    val code_ussd: String?,
    val expire_dans_minutes: Int?,
    val nom_joueur: String? = null,
)
