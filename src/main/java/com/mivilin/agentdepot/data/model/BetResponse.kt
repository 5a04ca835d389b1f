/*
 * Bet reply whose fields are all nullable, so any of them may be absent.
 */
package com.mivilin.agentdepot.data.model

data class BetResponse(
    val ok: Boolean?,
    val error: String?,
    val message: String?,
    val solde: Int?
)
