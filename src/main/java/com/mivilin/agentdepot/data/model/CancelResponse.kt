/*
 * Cancellation reply with a nullable ok flag and statut string, so either may be missing.
 */
package com.mivilin.agentdepot.data.model

data class CancelResponse(
    val ok: Boolean?,
    val statut: String?
)
