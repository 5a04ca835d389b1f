/*
 * Holds message text plus an optional, nullable sender string.
 */
package com.mivilin.agentdepot.data.model

data class SmsRequest(
    val texte: String,
    val expediteur: String?
)
