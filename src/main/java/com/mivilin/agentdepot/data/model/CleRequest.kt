package com.mivilin.agentdepot.data.model

/** Requêtes */
data class CleRequest(
    val cle_publique: String
)
