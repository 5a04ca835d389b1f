/*
 * Immutable coupon record in which only contenu may be null, holding a map of arbitrary values.
 */
package com.mivilin.agentdepot.data.model

data class Coupon(
    val id: Int,
    val titre: String,
    val categorie: String,
    val contenu: Map<String, Any>?,
    val cree_le: String
)
