/*
 * All three fields are nullable, and destinataires is an Int here, unlike EnvoiRequest's list.
 */
package com.mivilin.agentdepot.data.model

data class EnvoiResponse(
    val ok: Boolean?,
    val id: Int?,
    val destinataires: Int?,
)
