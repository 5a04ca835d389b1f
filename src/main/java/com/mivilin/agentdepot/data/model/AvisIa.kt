/*
 * Holds six nullable fields, one of them the integer confiance, and any of them may be absent.
 */
package com.mivilin.agentdepot.data.model

data class AvisIa(val source: String?, val pick: String?, val confiance: Int?, val raison: String?, val source_nom: String?, val libelle: String?)
