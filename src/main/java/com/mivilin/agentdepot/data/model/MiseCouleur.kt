/*
 * Pairs a couleur string with an integer montant, and neither field can be null.
 */
package com.mivilin.agentdepot.data.model

data class MiseCouleur(val couleur: String, val montant: Int)
