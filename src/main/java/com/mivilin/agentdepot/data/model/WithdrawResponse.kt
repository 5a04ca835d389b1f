/*
 * Withdrawal result whose fields are all nullable, so absent ones stay null.
 */
package com.mivilin.agentdepot.data.model

data class WithdrawResponse(
    val ok: Boolean?,
    val id: Int?,
    val error: String?,
    val message: String?
)
