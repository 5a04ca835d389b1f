/*
 * Has the same fields as Mouvement except ref, and cree_le stays a plain string.
 */
package com.mivilin.agentdepot.data.model

data class MouvementPw(
    val type: String,
    val montant: Int,
    val solde_apres: Int,
    val cree_le: String
)
