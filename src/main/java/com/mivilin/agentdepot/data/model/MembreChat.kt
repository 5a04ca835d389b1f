/*
 * Holds an id, pseudo, verifie flag, cle_publique and an empreinte that may be null.
 */
package com.mivilin.agentdepot.data.model

data class MembreChat(val id: Int, val pseudo: String, val verifie: Boolean, val cle_publique: String, val empreinte: String?)
