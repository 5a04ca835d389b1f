/*
 * Every field is nullable, so any of them may be missing and callers must handle null.
 */
package com.mivilin.agentdepot.data.model

data class SmsResponse(
    val ok: Boolean?,
    val statut: String?,
    val motif: String?,
    val message: String?
)
