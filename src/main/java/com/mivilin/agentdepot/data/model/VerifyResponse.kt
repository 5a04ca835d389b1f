/*
 * Every field of this verification reply is nullable, so any may be absent.
 */
package com.mivilin.agentdepot.data.model

data class VerifyResponse(
    val trouve: Boolean?,
    val nom: String?,
    val error: String?
)
