/*
 * Shows the withdrawal screen, where a player picks a bookmaker and submits a withdrawal code,
 * player ID, amount and receiving number, with their past requests listed below. On first
 * composition it reloads the profile, which updates the session's deposit flag, reloads the
 * request history and prefills the number from the stored phone. The form appears only while that
 * flag is true. Sending validates the fields locally, then posts in a coroutine and refreshes the
 * history after a success.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.BookmakerInfo
import com.mivilin.agentdepot.data.model.ConfigResponse
import com.mivilin.agentdepot.data.model.WithdrawItem
import com.mivilin.agentdepot.data.model.WithdrawRequest
import com.mivilin.agentdepot.ui.components.BookmakerTile
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.ChampTexte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.components.HeroHeader
import com.mivilin.agentdepot.ui.components.StatusPill
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.theme.AD

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Retrait : le joueur saisit le code de retrait de son bookmaker. */
@Composable
fun WithdrawScreen(session: SessionManager, config: ConfigResponse?) {
    // The scope is tied to this composition, so a request launched from the button is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts at false, so the form stays hidden until the session flow emits true.
    val aDejaDepose by session.aDejaDepose.collectAsState(false)
    // Null means no tile is selected yet, which fails validation at submit.
    var bk by remember { mutableStateOf<BookmakerInfo?>(null) }
    var idJoueur by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var montant by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    // True while a request is in flight. It disables the button and changes its label, and is
    // reset in the finally block.
    var charge by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Decides the message colour, and whether the form is cleared after a send.
    var ok by remember { mutableStateOf(false) }
    var historique by remember { mutableStateOf(listOf<WithdrawItem>()) }

    // The two calls have separate try blocks, so a failing profile call does not stop the history
    // load. A swallowed exception keeps the previous values. A null profile body leaves the flag
    // unchanged, but a null history body empties the list.
    suspend fun rafraichir() {
        try {
            RetrofitClient.api.me().body()?.let {
                session.majADejaDepose(it.a_deja_depose)
            }
        } catch (_: Exception) {}
        try { historique = RetrofitClient.api.retraits().body() ?: emptyList() } catch (_: Exception) {}
    }

    // The Unit key makes this run once each time the screen enters composition.
    LaunchedEffect(Unit) {
        rafraichir()
        // Préremplir le numéro OM depuis le téléphone connu.
        val tel = session.telephone.first() ?: ""
        // Keeps the last 8 digits, e.g. "+000 12 34 56 78" becomes "00012345678", then "12345678".
        // No stored phone gives "".
        numero = tel.filter { it.isDigit() }.takeLast(8)
    }

    // A null config yields no tiles, so bk can never be set and every submit fails validation.
    val bookmakers = config?.bookmakers ?: emptyList()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        HeroHeader("Retirer mes gains", "RETRAIT")
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Before a first deposit the form is replaced by a card explaining why, but past
            // requests below still show.
            if (!aDejaDepose) {
                Carte {
                    Text("Retrait disponible après ton premier dépôt", fontWeight = FontWeight.Bold)
                    Text("Fais d'abord un dépôt sur ton compte bookmaker : les retraits s'ouvrent dès qu'il est effectué.", color = AD.muted, fontSize = 13.sp)
                }
            } else {
                Text("1. Choisis ton bookmaker", style = MaterialTheme.typography.titleMedium)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(bookmakers) { b ->
                        BookmakerTile(b, bk?.code == b.code, { bk = b }, Modifier.width(112.dp))
                    }
                }

                Text(
                    "2. Génère un code de retrait dans ton compte ${bk?.nom ?: "bookmaker"}, puis saisis-le ici.",
                    style = MaterialTheme.typography.titleMedium
                )
                // Each field filters its input on every change, so pasted spaces or symbols are
                // dropped before reaching state.
                ChampTexte(idJoueur, { idJoueur = it.filter { c -> c.isDigit() } }, "ID joueur", clavier = KeyboardType.Number)
                ChampTexte(code, { code = it.filter { c -> c.isLetterOrDigit() } }, "Code de retrait")
                ChampTexte(montant, { montant = it.filter { c -> c.isDigit() } }, "Montant à retirer", clavier = KeyboardType.Number, suffixe = "FCFA")
                ChampTexte(numero, { numero = it.filter { c -> c.isDigit() } }, "Numéro Orange Money qui reçoit", clavier = KeyboardType.Phone)
                Text("L'agent vérifie ta demande puis t'envoie l'argent sur Orange Money.", color = AD.muted, fontSize = 12.sp)
                message?.let { Text(it, color = if (ok) AD.pitch else AD.red, fontSize = 13.sp) }

                GrosBouton(
                    if (charge) "Envoi…" else "Envoyer la demande",
                    onClick = {
                        val m = montant.toIntOrNull() ?: 0
                        if (bk == null || idJoueur.length < 4 || code.length < 3 || m <= 0 || numero.length < 8) {
                            // Returning from the lambda here stops before any request is launched.
                            ok = false; message = "Remplis tous les champs."; return@GrosBouton
                        }
                        charge = true; message = null
                        scope.launch {
                            try {
                                // bk!! relies on the non-null check done just before launch. The
                                // only writer of bk assigns a tile's bookmaker, never null.
                                val rep = RetrofitClient.api.demanderRetrait(
                                    WithdrawRequest(bk!!.code, idJoueur, m, numero, code)
                                )
                                // Success needs both an HTTP success code and ok == true in the
                                // body. A 2xx reply with ok false or no body counts as a refusal.
                                ok = rep.isSuccessful && rep.body()?.ok == true
                                // On refusal, the server's error message from erreurApi is
                                // preferred, with a generic text as the fallback.
                                message = if (ok) "Demande envoyée ✅ L'agent va la traiter."
                                          else erreurApi(rep)?.message ?: "Demande refusée. Vérifie les informations."
                                // The player ID and number are kept for the next request.
                                // Refreshing makes the new request appear in the list.
                                if (ok) { code = ""; montant = ""; rafraichir() }
                            } catch (_: Exception) {
                                // Any exception, network or parsing, ends up here with a generic
                                // connection message.
                                ok = false; message = "Connexion impossible. Réessaie."
                            } finally { charge = false }
                        }
                    },
                    actif = !charge
                )
            }

            // The history sits outside the deposit check, so it shows in both branches.
            if (historique.isNotEmpty()) {
                Text("Mes demandes", style = MaterialTheme.typography.titleMedium)
                historique.forEach { h ->
                    Carte {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The amount is formatted by fcfa, and the bookmaker code is shown
                                // in upper case.
                                Text("${fcfa(h.montant)} ← ${h.bookmaker.uppercase()}", fontWeight = FontWeight.Bold)
                                // Keeps the first 16 characters of cree_le and turns a "T"
                                // separator into a space.
                                Text(h.cree_le.take(16).replace("T", " "), color = AD.muted, fontSize = 12.sp)
                            }
                            StatusPill(h.statut)
                        }
                    }
                }
            }
        }
    }
}
