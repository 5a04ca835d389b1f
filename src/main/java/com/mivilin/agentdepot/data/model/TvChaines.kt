/*
 * Wraps a channel list with a separate total count that the class does not derive from that list.
 */
package com.mivilin.agentdepot.data.model

data class TvChaines(
    val total: Int,
    val chaines: List<TvChaine>
)
