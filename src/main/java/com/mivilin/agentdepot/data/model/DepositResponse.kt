/*
 * Immutable deposit reply; every field is nullable, so callers must check which ones are present.
 */
package com.mivilin.agentdepot.data.model

data class DepositResponse(
    val ok: Boolean?,
    val depot_id: Int?,
    val montant: Int?,
    val code_ussd: String?,
    val bookmaker_nom: String?,
    val expire_dans_minutes: Int?,
    val error: String?,
    val message: String?
)
