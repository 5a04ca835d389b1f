/*
 * Wraps an optional MatchResume, a list of AvisIa and a ConsensusIa; every field may be null.
 */
package com.mivilin.agentdepot.data.model

data class IaMatchResponse(
    val match: MatchResume?,
    val avis: List<AvisIa>?,
    val consensus: ConsensusIa?
)
