/*
 * Carries a telephone and mot_de_passe as two non-null strings for the login call.
 */
package com.mivilin.agentdepot.data.model

data class LoginRequest(val telephone: String, val mot_de_passe: String)
