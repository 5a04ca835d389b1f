/*
 * Renders the home list of matches. A loop launched once fetches the lists every minute into
 * remembered state. Each recomposition then derives the tabs with their counts, an error card, a
 * spinner or the selected list from that state. The chosen tab and the tapped match are also
 * remembered state: tapping a card stores its match, which opens MatchDetail on top until its
 * close callback clears it.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.MatchItem
import com.mivilin.agentdepot.data.model.MatchsAccueil
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD
import kotlinx.coroutines.delay

/**
 * The MatchsScreen composable: loads the match list every minute, shows the tabs,
 * the match cards and the selected match detail.
 */
@Composable
fun MatchsScreen() {
    // This is only ever assigned a non-null response, so once data has arrived it stays on screen
    // through later failed refreshes.
    var accueil by remember { mutableStateOf<MatchsAccueil?>(null) }
    // Erreur réseau : on ne remet pas "en chargement" indéfiniment, on affiche un état clair.
    var echec by remember { mutableStateOf(false) }
    // Index into ongletsData: 0 Direct, 1 Chauds, 2 Aujourd'hui, 3 Demain.
    var onglet by remember { mutableIntStateOf(1) }
    // Holds the match whose detail dialog is open, or null when none is.
    var detail by remember { mutableStateOf<MatchItem?>(null) }

    // Starts once when the screen enters composition and is cancelled when it leaves, which ends
    // the loop. Each pass refreshes the data, so a failed call is retried after the same pause.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                // A null body (HTTP error) keeps the previous data; before any, it is a failure too.
                val r = RetrofitClient.api.matchsAccueil().body()
                // A success also clears echec, so an error card from earlier attempts disappears
                // with the first good reply.
                if (r != null) {
                    accueil = r
                    echec = false
                    // Si l'onglet « Chauds » est affiché alors que « Direct » et « Chauds »
                    // sont tous deux vides, on bascule sur « Aujourd'hui ».
                    if (onglet == 1 && r.direct.isNullOrEmpty() && r.chauds.isNullOrEmpty()) {
                        // This only moves away from the default tab when both lists are empty. Any
                        // tab the user picked is kept.
                        onglet = 2
                    }
                } else if (accueil == null) echec = true
            } catch (e: Exception) {
                // Échec tant qu'aucune donnée n'a été reçue : on bascule sur un état
                // d'erreur explicite plutôt que de tourner indéfiniment.
                // Les rafraîchissements suivants qui réussissent remplaceront cet état.
                if (accueil == null) echec = true
            }
            // 60000 ms is one minute, counted after each attempt whether it succeeded or failed.
            delay(60000)
        }
    }

    // A local copy lets the null checks below smart-cast the delegated state.
    val data = accueil
    // The whole screen is one vertically scrolling Column, so every card in the chosen list is
    // composed at once. The tab row inside scrolls horizontally on its own.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Onglets en défilement horizontal, avec le nombre de matchs de chaque liste.
        val ongletsData = listOf(
            "🔴 Direct" to data?.direct,
            "🔥 Chauds" to data?.chauds,
            "Aujourd'hui" to data?.aujourdhui,
            "Demain" to data?.demain
        )
        // Tapping a tab only sets onglet. The list below is picked from data already loaded, with
        // no new request.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // The count is added only when the list exists. A list of 3 gives "Demain (3)", while
            // a null list gives just "Demain".
            ongletsData.forEachIndexed { i, (label, liste) ->
                puce(selected = onglet == i, onClick = { onglet = i },
                    texte = label + (liste?.let { " (${it.size})" } ?: ""))
            }
        }

        // État d'erreur réseau : message générique, sans détail technique.
        // La boucle de 60 s se charge de réessayer toute seule à intervalles réguliers.
        if (echec) {
            // echec can only be true while no response has ever arrived, so this card never
            // appears alongside match cards.
            Carte {
                Text("📡  Connexion impossible pour l'instant.", color = AD.muted, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Text("Vérifie ta connexion ou réessaie dans quelques secondes.", color = AD.muted, fontSize = 11.sp)
            }
        }

        // Spinner d'attente : uniquement si AUCUN succès jamais, sans erreur.
        if (data == null && !echec) Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // Because echec hides it, the spinner and the error card never show together.
            CircularProgressIndicator(color = AD.orange)
        }

        // Index 3 falls to else. A null list becomes empty so the loop below needs no null check.
        val liste = when (onglet) {
            // Each index reads one list of the last response. Before any data arrives, all four
            // give null and so an empty list.
            0 -> data?.direct
            1 -> data?.chauds
            2 -> data?.aujourdhui
            else -> data?.demain
        } ?: emptyList()

        // The data check stops this message from appearing while loading or after a failure with
        // no data.
        if (data != null && liste.isEmpty()) {
            // Tab 0 gets its own wording, and every other tab shares the generic one.
            Carte { Text(
                if (onglet == 0) "Aucun match en direct pour le moment."
                else "Aucun match dans cette liste.",
                color = AD.muted) }
        }
        // The lambda passed to MatchCarte captures m, so setting detail picks the match of that
        // very card.
        liste.forEach { m -> MatchCarte(m, { detail = m }) }

        // This footer is drawn in every state, below the cards, the error card or the spinner.
        Text("Le football est affiché en priorité. Les analyses de l'IA sont des estimations : aucun résultat n'est garanti. Réservé aux 18 ans et plus.",
            color = AD.muted, fontSize = 11.sp)
        Spacer(Modifier.height(12.dp))
    }

    // Setting detail to null closes the view.
    detail?.let { m -> MatchDetail(m) { detail = null } }
}
