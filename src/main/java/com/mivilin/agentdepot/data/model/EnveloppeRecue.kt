/*
 * Every field is required except cree_le and expediteur_cle, which may be null.
 */
package com.mivilin.agentdepot.data.model

data class EnveloppeRecue(
    val id: Int,
    val salon_id: String,
    val expediteur_id: Int,
    val nonce: String,
    val chiffre: String,
    val nonce_cle: String,
    val cle: String,
    val cree_le: String?,
    val expediteur_cle: String?,
)
