/*
 * Describes one document by integer id, categorie, nullable date_doc, titre and integer taille.
 */
package com.mivilin.agentdepot.data.model

data class LonabDoc(
    val id: Int,
    val categorie: String,
    val date_doc: String?,
    val titre: String,
    val taille: Int
)
