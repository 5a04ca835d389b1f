/*
 * Response model holding one nullable ok flag, nothing else.
 */
package com.mivilin.agentdepot.data.model

data class OkResponse(
    val ok: Boolean?
)
