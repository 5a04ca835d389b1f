/*
 * Keeps the login session in a Preferences DataStore reached through context.dataStore. It stores
 * the token, phone, deposit flag, pending deposit id, SIM slot, last notification id and a string
 * map of last ids. Reads either expose Flows that re-emit after each change or suspend and take
 * the current snapshot with first(). Each write is one atomic edit that returns the updated
 * Preferences. deconnecter clears every key, including SIM slot and remembered ids.
 */
package com.mivilin.agentdepot.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Gère le stockage local de la session (token, tel, dépôt en cours)
class SessionManager(private val context: Context) {

    private object K {
        val TOKEN      = stringPreferencesKey("token")
        val TEL        = stringPreferencesKey("telephone")
        val A_DEPOSE   = booleanPreferencesKey("a_deja_depose")
        val PENDING    = intPreferencesKey("depot_en_cours")
        val SIM        = intPreferencesKey("sim_slot")
        val IDS        = stringPreferencesKey("derniers_ids")
        val NOTIF      = intPreferencesKey("derniere_notif")
    }

    /**
     * The flows below call this getter once, at construction, then keep their mapped Flow.
     */
    private val ds: Flow<Preferences> get() = context.dataStore.data

    // — Lecture de la session —

    val token      = ds.map { it[K.TOKEN] }
    val telephone  = ds.map { it[K.TEL] }
    val aDejaDepose= ds.map { it[K.A_DEPOSE] ?: false }
    /**
     * -1 means no slot has been chosen yet.
     */
    val simSlot    = ds.map { it[K.SIM] ?: -1 }

    /**
     * Null means no deposit is pending; definirDepotEnCours(null) removes the key to return to
     * that state.
     */
    suspend fun depotEnCours(): Int? = ds.first()[K.PENDING]

    // — Écriture de la session —

    suspend fun sauvegarder(token: String, tel: String, aDepose: Boolean): Preferences =
        context.dataStore.edit { p ->
            p[K.TOKEN]    = token
            p[K.TEL]      = tel
            p[K.A_DEPOSE] = aDepose
        }

    suspend fun majADejaDepose(v: Boolean): Preferences =
        context.dataStore.edit { it[K.A_DEPOSE] = v }

    suspend fun definirDepotEnCours(id: Int?): Preferences =
        context.dataStore.edit { p ->
            if (id == null) p.remove(K.PENDING)
            else p[K.PENDING] = id
        }

    suspend fun definirSim(slot: Int): Preferences =
        context.dataStore.edit { it[K.SIM] = slot }

    suspend fun deconnecter(): Preferences =
        context.dataStore.edit { it.clear() }

    // — Dernière notification —

    suspend fun derniereNotif(): Int = ds.first()[K.NOTIF] ?: 0

    suspend fun majDerniereNotif(id: Int): Preferences =
        context.dataStore.edit { it[K.NOTIF] = id }

    // — Mémorisation des derniers IDs —
    // Stockés sous la forme "cle1=id1;cle2=id2"

    suspend fun dernierId(bk: String): String {
        // With nothing stored, "".split(";") gives [""], whose single part fails the size check,
        // so the result is "".
        val stocke = ds.first()[K.IDS] ?: ""
        return stocke.split(";")
            .map { it.split("=") }
            .firstOrNull { it.size == 2 && it[0] == bk }
            ?.get(1) ?: ""
    }

    suspend fun memoriserId(bk: String, id: String): Preferences =
        context.dataStore.edit { p ->
            val courant = p[K.IDS] ?: ""
            // Drops the old entry for bk and any malformed piece, then re-adds bk last, e.g.
            // "a=1;b=2" with ("a","5") becomes "b=2;a=5".
            val map = courant.split(";")
                .map { it.split("=") }
                .filter { it.size == 2 && it[0] != bk }
                .associate { it[0] to it[1] }
                .toMutableMap()
            map[bk] = id
            p[K.IDS] = map.entries.joinToString(";") { "${it.key}=${it.value}" }
        }
}
