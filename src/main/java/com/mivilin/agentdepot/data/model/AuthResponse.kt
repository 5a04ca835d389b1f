/*
 * Holds five nullable fields, so ok, client_id and token each need a null check before use.
 */
package com.mivilin.agentdepot.data.model

data class AuthResponse(
    val ok: Boolean?,
    val client_id: Int?,
    val token: String?,
    val a_deja_depose: Boolean?,
    val error: String?
)
