/*
 * Pairs a non-null verifie flag with nullable bot_numero, code and lien strings.
 */
package com.mivilin.agentdepot.data.model

data class WaStatut(
    val verifie: Boolean,
    val bot_numero: String?,
    val code: String?,
    val lien: String?
)
