/*
 * Asks the server for a new deposit for the player's ID and amount. On success, it records the
 * deposit as the session's pending deposit, fills the deposit state and moves the step to 3. If
 * the server refuses because a deposit is already in progress, it fetches that active deposit and
 * shows it instead. Other refusals and network exceptions set an error message.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.BookmakerInfo
import com.mivilin.agentdepot.data.model.DepositRequest
import com.mivilin.agentdepot.data.model.DepositStatus

internal suspend fun genererCodePaiement(
    bookmaker: BookmakerInfo,
    amount: Int,
    session: SessionManager,
    idJoueur: MutableState<String>,
    nomJoueur: String?,
    depot: MutableState<DepositStatus?>,
    etape: MutableIntState,
    erreur: MutableState<String?>,
    charge: MutableState<Boolean>
) {
    try {
        val response = RetrofitClient.api.demanderDepot(
            DepositRequest(
                bookmaker.code,
                idJoueur.value,
                amount
            )
        )
        val payload = response.body()
        val nouvelId = payload?.depot_id
        // Both the ID and the body are required, because without an ID no pending deposit can be
        // recorded, so such a response goes to the error branch.
        if (response.isSuccessful && nouvelId != null && payload != null) {
            session.definirDepotEnCours(nouvelId)
            // The status starts as awaiting payment, and a missing amount in the body falls back
            // to the requested one, so asking 5000 with a null montant shows 5000.
            depot.value = DepositStatus(
                nouvelId,
                "en_attente_paiement",
                payload.montant ?: amount,
                bookmaker.code,
                idJoueur.value,
                payload.bookmaker_nom,
                null,
                null,
                payload.code_ussd,
                payload.expire_dans_minutes,
                nomJoueur
            )
            etape.intValue = 3
        } else {
            val err = response.erreurApi()
            if (err?.error == "depot_en_cours") {
                // Récupère le dépôt déjà en cours.
                val actif = RetrofitClient.api.depotActif().body()?.depot
                if (actif != null) {
                    session.definirDepotEnCours(actif.id)
                    depot.value = actif
                    etape.intValue = 3
                } else erreur.value = err.message
            } else {
                // A server message takes priority, and only without one does the error code pick a
                // local text.
                erreur.value = err?.message ?: when (err?.error) {
                    "id_non_verifie" -> "Vérifie à nouveau l'ID de ton compte."
                    else -> "Impossible de créer la demande."
                }
            }
        }
    } catch (e: Exception) {
        erreur.value = "Connexion impossible. Vérifie ton réseau."
    } finally {
        // This runs on every path, exceptions included, so the loading flag is cleared whatever
        // the outcome.
        charge.value = false
    }
}
