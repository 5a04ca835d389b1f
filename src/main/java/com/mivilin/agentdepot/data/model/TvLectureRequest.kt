/*
 * Holds a numeric id together with a boolean ok flag.
 */
package com.mivilin.agentdepot.data.model

data class TvLectureRequest(
    val id: Int,
    val ok: Boolean
)
