/*
 * Pairs two boolean flags with the full list of SalonItem entries.
 */
package com.mivilin.agentdepot.data.model

data class SalonsResponse(
    val peut_ecrire: Boolean,
    val a_une_cle: Boolean,
    val salons: List<SalonItem>
)
