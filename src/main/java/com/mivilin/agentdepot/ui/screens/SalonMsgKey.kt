package com.mivilin.agentdepot.ui.screens

import com.mivilin.agentdepot.chat.MsgLocal

// Clé d'un message dans la liste : son identifiant.
internal object SalonMsgKey : (MsgLocal) -> Any {
    /**
     * Message ids must stay unique in the list, since they serve as item keys.
     */
    override fun invoke(msg: MsgLocal): Any = msg.id
}
