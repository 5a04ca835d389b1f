package com.mivilin.agentdepot.data.model

/** Code du parrain saisi (lettres et chiffres, 8 au plus). */
data class LierRequest(val code: String)
