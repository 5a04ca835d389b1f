/*
 * Describes a version: code, nom and url are non-null, while notes, min_code and sha256 are
 * optional.
 */
package com.mivilin.agentdepot.data.model

data class AppVersion(
    val code: Int,
    val nom: String,
    val url: String,
    val notes: String?,
    val min_code: Int?,
    val sha256: String?
)
