/*
 * Draws one chat bubble by index in a lazy list. It picks the author label and attaches a long
 * press that stores the message in shared state for reporting.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.mivilin.agentdepot.chat.ChatRepo
import com.mivilin.agentdepot.chat.MsgLocal
import com.mivilin.agentdepot.data.model.SalonItem

// Contenu de chaque bulle : tap long = signaler, tap simple = sans effet.
internal class SalonItemContent(
    private val items: List<MsgLocal>,
    private val repo: ChatRepo,
    private val salon: SalonItem,
    private val aSignaler: MutableState<MsgLocal?>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws.
        val msg = items[i]
        // Own messages show as Moi; for others the repo supplies the pseudonym for this salon and
        // sender id.
        val auteur = if (msg.mien) "Moi" else repo.pseudo(salon.id, msg.expId)
        // Keyed on msg so the same long-press handler is kept until the message in this slot
        // changes.
        val onLongClick = remember(msg) { SalonSignalerClic(msg, aSignaler) }
        Bulle(
            msg,
            auteur,
            Modifier.combinedClickable(
                onClick = SalonBulleNoOpClick,
                onLongClick = onLongClick,
            ),
        )
    }
}
