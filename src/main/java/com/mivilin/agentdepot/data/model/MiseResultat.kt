/*
 * Adds a nullable gain to a couleur and montant, so readers must handle null.
 */
package com.mivilin.agentdepot.data.model

data class MiseResultat(val couleur: String, val montant: Int, val gain: Int?)
