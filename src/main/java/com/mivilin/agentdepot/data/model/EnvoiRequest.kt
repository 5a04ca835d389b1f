/*
 * Bundles one salon_id, nonce and chiffre with any number of DestinataireReq entries.
 */
package com.mivilin.agentdepot.data.model

data class EnvoiRequest(
    val salon_id: String,
    val nonce: String,
    val chiffre: String,
    val destinataires: List<DestinataireReq>,
)
