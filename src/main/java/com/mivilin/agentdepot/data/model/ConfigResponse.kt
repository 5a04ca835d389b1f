/*
 * Configuration reply in which the bookmakers list is required, while banners, the window in
 * minutes and aide may be absent, with aide defaulting to null.
 */
package com.mivilin.agentdepot.data.model

data class ConfigResponse(
    val bookmakers: List<BookmakerInfo>,
    val bannieres: List<String>?,
    val fenetre_minutes: Int?,
    val aide: AideConfig? = null
)
