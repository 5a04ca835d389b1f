/*
 * Writes one of two caller-owned states: the opened room on success, or an error text on failure,
 * never both.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.SalonItem

// Rejoint le salon s'il ne l'est pas déjà, puis l'ouvre ; sinon affiche l'erreur.
internal suspend fun communauteRejoindre(
    salon: SalonItem, erreur: MutableState<String?>, ouvert: MutableState<SalonItem?>
) {
    if (salon.rejoint) { ouvert.value = salon.copy(rejoint = true); return }
    // A thrown exception becomes null, so network failures and HTTP errors share the fallback
    // message below.
    val r = try { RetrofitClient.api.chatRejoindre(salon.id) } catch (e: Exception) { null }
    if (r == null || !r.isSuccessful) {
        val msg = r?.let { erreurApi(it)?.message } ?: "Impossible de rejoindre ce salon."
        erreur.value = msg; return
    }
    ouvert.value = salon.copy(rejoint = true)
}
