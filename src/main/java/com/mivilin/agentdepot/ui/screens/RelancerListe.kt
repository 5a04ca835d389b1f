/*
 * Reloads the channel list with the current tab, query and country by delegating to chargerListe
 * with its last flag set to false.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.TvChaine

private suspend fun relancerListe(
    charge: MutableState<Boolean>,
    onglet: MutableIntState,
    q: MutableState<String>,
    pays: MutableState<String?>,
    liste: MutableState<List<TvChaine>>,
    total: MutableIntState,
    erreur: MutableState<String?>,
) {
    chargerListe(charge, onglet, q, pays, liste, total, erreur, false)
}
