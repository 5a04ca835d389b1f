/*
 * Response model where every field is nullable: ok, id, solde, solde_roulette, error, message.
 */
package com.mivilin.agentdepot.data.model

data class PwResponse(
    val ok: Boolean?,
    val id: Int?,
    val solde: Int?,
    val solde_roulette: Int?,
    val error: String?,
    val message: String?,
)
