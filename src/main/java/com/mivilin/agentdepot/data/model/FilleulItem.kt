/*
 * Holds one named entry with a nullable inscrit_le date and integer depots, total_depose and gain
 * counts.
 */
package com.mivilin.agentdepot.data.model

data class FilleulItem(
    val nom: String,
    val inscrit_le: String?,
    val depots: Int,
    val total_depose: Int,
    val gain: Int
)
