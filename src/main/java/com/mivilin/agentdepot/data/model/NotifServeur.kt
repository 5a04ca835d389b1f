/*
 * Holds an id, titre, texte and cree_le, while type and ref may be null.
 */
package com.mivilin.agentdepot.data.model

data class NotifServeur(
    val id: Int,
    val titre: String,
    val texte: String,
    val type: String?,
    val ref: String?,
    val cree_le: String
)
