package com.mivilin.agentdepot.chat

/** Un message du chat tel que relu sur ce téléphone (json en clair, après le Coffre). */
data class MsgLocal(val id: Long, val salon: String, val expId: Int, val mien: Boolean, val ts: Long, val json: String)
