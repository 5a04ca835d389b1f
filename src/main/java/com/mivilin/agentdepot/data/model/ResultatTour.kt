/*
 * Pairs an Int id with a couleur String; neither field is nullable.
 */
package com.mivilin.agentdepot.data.model

data class ResultatTour(
    val id: Int,
    val couleur: String,
)
