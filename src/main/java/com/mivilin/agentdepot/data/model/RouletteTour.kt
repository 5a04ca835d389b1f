/*
 * Immutable tour values: Int id, mult, nb_joueurs, total_mises; fin and ferme_a kept as strings.
 */
package com.mivilin.agentdepot.data.model

data class RouletteTour(
    val id: Int,
    val fin: String,
    val ferme_a: String,
    val mult: Int,
    val nb_joueurs: Int,
    val total_mises: Int
)
