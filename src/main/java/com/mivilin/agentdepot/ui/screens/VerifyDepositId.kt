/*
 * Checks the player ID against the bookmaker through the API and stores the outcome in the
 * verification state. A found ID is also remembered in the session for that bookmaker.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.BookmakerInfo

internal suspend fun verifierJoueur(
    bookmaker: BookmakerInfo, session: SessionManager, idJoueur: MutableState<String>, verif: MutableState<Verif>
) {
    try {
        val response = RetrofitClient.api.verifier(bookmaker.code, idJoueur.value)
        val v = response.body()
        verif.value = when {
            response.isSuccessful && v?.trouve == true -> {
                session.memoriserId(bookmaker.code, idJoueur.value)
                Verif.Trouve(v.nom ?: "Compte trouvé")
            }

            // A successful reply without a found account means the ID is unknown, not an error.
            response.isSuccessful -> Verif.Inconnu
            else -> when (response.erreurApi()?.error) {
                "trop_de_verifications" -> Verif.Erreur("Trop de vérifications. Réessaie plus tard.")
                else -> Verif.Erreur("Vérification momentanément indisponible. Réessaie dans un instant.")
            }
        }
    } catch (e: Exception) {
        // Any thrown exception, such as a network failure, becomes a connection error.
        verif.value = Verif.Erreur("Connexion impossible. Vérifie ton réseau.")
    }
}
