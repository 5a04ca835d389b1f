/*
 * Every field here may be null, and accord is typed Any?, so readers must check its runtime type
 * before use.
 */
package com.mivilin.agentdepot.data.model

data class ConsensusIa(
    val pick: String?,
    val confiance: Int?,
    val proba: Double?,
    val nb_sources: Int?,
    val accord: Any?,
    val resume: String?,
    val score_exact: String?,
    val proba_score: Double?,
    val libelle: String?
)
