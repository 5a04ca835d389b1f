/*
 * Holds an id, telephone and a_deja_depose flag, with majeur and whatsapp_verifie defaulting to
 * null.
 */
package com.mivilin.agentdepot.data.model

data class MeResponse(
    val id: Int,
    val telephone: String,
    val a_deja_depose: Boolean,
    val majeur: Boolean? = null,
    val whatsapp_verifie: Boolean? = null
)
