/*
 * Entry type of EnvoiRequest.destinataires: an id plus nonce and cle, none nullable.
 */
package com.mivilin.agentdepot.data.model

data class DestinataireReq(
    val id: Int,
    val nonce: String,
    val cle: String,
)
