/*
 * Immutable value grouping an Int montant with String numero and mode.
 */
package com.mivilin.agentdepot.data.model

data class RetraitPwRequest(
    val montant: Int,
    val numero: String,
    val mode: String
)
