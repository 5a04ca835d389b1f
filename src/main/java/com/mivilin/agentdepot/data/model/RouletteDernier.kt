/*
 * Pairs an id and couleur with a nullable tire_le and nullable MiseResultat list.
 */
package com.mivilin.agentdepot.data.model

data class RouletteDernier(
    val id: Int,
    val couleur: String,
    val tire_le: String?,
    val mes_mises: List<MiseResultat>?
)
