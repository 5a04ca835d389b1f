/*
 * Wraps one non-null text string as a request body.
 */
package com.mivilin.agentdepot.data.model

data class AssistantRequest(val texte: String)
