/*
 * Fills the player ID state with the ID the session last stored for the chosen bookmaker's code.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.model.BookmakerInfo

internal suspend fun choisirBookmaker(
    session: SessionManager, bookmaker: BookmakerInfo, idJoueur: MutableState<String>
) {
    idJoueur.value = session.dernierId(bookmaker.code)
}
