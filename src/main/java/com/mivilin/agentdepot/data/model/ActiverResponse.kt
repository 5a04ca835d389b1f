/*
 * Holds five nullable fields, so callers must null-check each one, ok and deja included.
 */
package com.mivilin.agentdepot.data.model

data class ActiverResponse(
    val ok: Boolean?,
    val code: String?,
    val deja: Boolean?,
    val error: String?,
    val message: String?
)
