/*
 * Registration payload in which majeur defaults to false and code_parrain to null.
 */
package com.mivilin.agentdepot.data.model

data class RegisterRequest(
    val telephone: String,
    val mot_de_passe: String,
    val majeur: Boolean = false,
    val code_parrain: String? = null,
)
