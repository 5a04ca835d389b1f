/*
 * Splits LonabDoc entries into aujourdhui, a_venir and recents lists under one libelle.
 */
package com.mivilin.agentdepot.data.model

data class LonabCategorie(
    val libelle: String,
    val aujourdhui: List<LonabDoc>,
    val a_venir: List<LonabDoc>,
    val recents: List<LonabDoc>
)
