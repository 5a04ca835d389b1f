/*
 * Withdrawal reply whose fields are all nullable, so callers must null-check each one.
 */
package com.mivilin.agentdepot.data.model

data class WalletWithdrawResponse(
    val ok: Boolean?,
    val id: Int?,
    val solde: Int?,
    val error: String?,
    val message: String?
)
