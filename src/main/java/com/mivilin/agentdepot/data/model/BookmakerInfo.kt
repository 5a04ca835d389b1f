package com.mivilin.agentdepot.data.model

/** Structures réponses */
data class BookmakerInfo(
    val code: String,
    val nom: String,
    val min_montant: Int,
    val logo: String?
)
