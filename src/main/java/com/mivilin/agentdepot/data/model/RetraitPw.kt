/*
 * One withdrawal entry; its mode, statut and cree_le are plain strings.
 */
package com.mivilin.agentdepot.data.model

data class RetraitPw(
    val id: Int,
    val montant: Int,
    val mode: String,
    val statut: String,
    val cree_le: String,
)
