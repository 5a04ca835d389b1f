/*
 * Nullable-field record nested in MatchItem.ia; accord has untyped Any?.
 */
package com.mivilin.agentdepot.data.model

data class MatchIa(
    val pick: String?,
    val confiance: Int?,
    val proba: Double?,
    val nb_sources: Int?,
    val accord: Any?,
    val resume: String?,
)
