/*
 * Groups an id and couleur with four Int tallies and the non-null joueurs list.
 */
package com.mivilin.agentdepot.data.model

data class DetailTour(
    val id: Int, val couleur: String,
    val total_mises: Int, val total_gains: Int,
    val nb_joueurs: Int, val nb_gagnants: Int,
    val joueurs: List<JoueurTour>,
)
