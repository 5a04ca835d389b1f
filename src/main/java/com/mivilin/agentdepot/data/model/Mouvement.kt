/*
 * Holds a type, montant and solde_apres, with a nullable ref and cree_le kept as text.
 */
package com.mivilin.agentdepot.data.model

data class Mouvement(
    val type: String,
    val montant: Int,
    val solde_apres: Int,
    val ref: String?,
    val cree_le: String
)
