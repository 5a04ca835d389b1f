/*
 * Runs a Compose deposit flow in four steps: pick a bookmaker, verify the player ID, choose an
 * amount, then show the payment summary. Wallet mode skips straight to the amount step with a
 * fixed roulette bookmaker. All flow state is remembered inside DepositScreen, and the integer
 * `etape` selects which branch of the `when` is drawn. On first composition the screen asks the
 * server for an active deposit and, if one is found, resumes at the payment step. Network work
 * runs in coroutines from the screen's scope, and the helper suspend functions receive the state
 * holders they need.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.BookmakerInfo
import com.mivilin.agentdepot.data.model.ConfigResponse
import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.ui.components.BookmakerLogo
import com.mivilin.agentdepot.ui.components.BookmakerTile
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.ChampTexte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.components.HeroHeader
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.theme.AD

import kotlinx.coroutines.launch

/**
 * Deposit statuses that count as still in progress. A deposit whose status is outside this set is
 * not resumed, and on the server path the session's stored deposit id is cleared.
 */
internal val ACTIFS = setOf("en_attente_paiement", "a_valider_admin", "paiement_verifie", "en_cours")

@Composable
fun DepositScreen(session: SessionManager, config: ConfigResponse?, wallet: Boolean = false, onTerminer: () -> Unit) {
    val scope = rememberCoroutineScope()
    // étape 0 = choix bookmaker · 1 = ID joueur · 2 = montant · 3 = résumé+paiement
    // Portefeuille Roulette : étape 2 = montant seul
    val walletBookmaker = BookmakerInfo("roulette", "PORTEFEUILLE ROULETTE", 100, null)
    // Wallet mode starts at 2 because the bookmaker is fixed and no player ID is asked. The values
    // used are 0 to 3, and any value other than 0, 1 or 2 falls into the payment branch.
    val etape = remember { mutableIntStateOf(if (wallet) 2 else 0) }
    // Steps 1 and 2 read this with `!!`, so it must be non-null before either is shown. Wallet
    // mode seeds it so step 2 can draw at once.
    val bookmaker = remember { mutableStateOf(if (wallet) walletBookmaker else null) }
    val idJoueur = remember { mutableStateOf("") }
    // Typing a new ID resets this to Rien, so a Trouve result never survives an edited ID.
    val verif = remember { mutableStateOf<Verif>(Verif.Rien) }
    val montant = remember { mutableStateOf("") }
    val depot = remember { mutableStateOf<DepositStatus?>(null) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // Set to true before genererCodePaiement is launched, which receives it. While true, the
    // generate button is disabled and shows "Patiente…".
    val charge = remember { mutableStateOf(false) }

    // Reprise d'un dépôt actif : le serveur fait foi ; sans dépôt actif,
    // on oublie le dépôt mémorisé en session.
    LaunchedEffect(Unit) {
        try {
            val r = RetrofitClient.api.depotActif()
            val actif = r.body()?.depot
            // A missing body, a null deposit and a non-active status are all treated as "nothing
            // to resume", and the stored id is dropped.
            if (actif == null || actif.statut !in ACTIFS) {
                session.definirDepotEnCours(null); return@LaunchedEffect
            }
            // The server's deposit id replaces whatever the session held, and the screen jumps to
            // the payment step.
            session.definirDepotEnCours(actif.id); depot.value = actif; etape.intValue = 3
            return@LaunchedEffect
        } catch (_: Exception) {}
        // Échec réseau : on se rabat sur le dépôt mémorisé en session.
        val id = session.depotEnCours() ?: return@LaunchedEffect
        try {
            val r = RetrofitClient.api.statutDepot(id)
            val d = r.body()
            // In the fallback path, only a stored deposit still in an active status is resumed.
            // Otherwise the screen stays where it started.
            if (d != null && d.statut in ACTIFS) { depot.value = d; etape.intValue = 3 }
        } catch (_: Exception) {}
    }

    // Returns the screen to its initial state and is passed to PaiementEtape as its restart
    // callback. In wallet mode it keeps the roulette bookmaker and returns to step 2.
    fun recommencer() {
        etape.intValue = if (wallet) 2 else 0
        bookmaker.value = if (wallet) walletBookmaker else null; idJoueur.value = ""; verif.value = Verif.Rien
        montant.value = ""; depot.value = null; erreur.value = null
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HeroHeader(if (wallet) "Recharger mon portefeuille" else "Faire un dépôt", if (wallet) "JEU ROULETTE" else "EN 4 ÉTAPES") {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Segment i is lit when i ≤ etape. At step 0 one of the four segments is orange,
                // and at step 3 all four are.
                repeat(4) { i -> Box(modifier = Modifier.height(5.dp).weight(1f).clip(CircleShape).background(if (i <= etape.intValue) AD.orange else Color.White.copy(alpha = 0.2f))) }
            }
        }
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {

            when (etape.intValue) {
                // ÉTAPE 1 — choix du bookmaker (grille de logos, 3 colonnes)
                0 -> {
                    Text("Sur quel bookmaker veux-tu déposer ?", style = MaterialTheme.typography.titleMedium)
                    // A null config gives an empty list, so "Chargement…" is shown and no tiles
                    // are drawn.
                    val liste = config?.bookmakers.orEmpty()
                    if (liste.isEmpty()) Text("Chargement…", color = AD.muted)
                    liste.chunked(3).forEach { ligne ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // A tap selects the bookmaker, clears any earlier verification and
                            // error, and moves to step 1 before choisirBookmaker is launched.
                            // choisirBookmaker also receives idJoueur.
                            ligne.forEach { bm ->
                                BookmakerTile(bm, selected = false, onClick = { bookmaker.value = bm; verif.value = Verif.Rien; erreur.value = null; etape.intValue = 1; scope.launch { choisirBookmaker(session, bm, idJoueur) } }, modifier = Modifier.weight(1f))
                            }
                            // Pads the last row with spacers so every tile keeps one-third width.
                            // For example, 7 bookmakers give rows of 3, 3 and 1, and the last row
                            // gets 2 spacers.
                            repeat(3 - ligne.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                // ÉTAPE 2 — ID joueur + vérification chez le bookmaker
                1 -> {
                    // Safe only because step 1 is reached after a tile tap sets the bookmaker.
                    val bm = bookmaker.value!!
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BookmakerLogo(bm, modifier = Modifier.width(92.dp).height(52.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(bm.nom, style = MaterialTheme.typography.titleMedium)
                            Text("Entre l'ID de ton compte", color = AD.muted, fontSize = 13.sp)
                        }
                        // Going back keeps the typed ID and the verification result.
                        TextButton(onClick = { etape.intValue = 0 }) { Text("← Changer de bookmaker", color = AD.muted) }
                    }
                    val id = idJoueur.value
                    // Only digits are kept, and any edit clears the previous verification.
                    ChampTexte(id, { idJoueur.value = it.filter(Char::isDigit); verif.value = Verif.Rien },
                        "ID joueur ${bm.nom}", clavier = KeyboardType.Number, actif = verif.value !is Verif.Charge)
                    Text("Tu le trouves dans ton profil sur ${bm.nom}.", color = AD.muted, fontSize = 12.sp)
                    // Résultat de la vérification du compte
                    when (val v = verif.value) {
                        Verif.Charge -> Carte {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = AD.orange, strokeWidth = 2.5.dp)
                                Spacer(Modifier.width(12.dp)); Text("Vérification de ton compte ${bm.nom}… (environ 20 secondes)", fontSize = 14.sp)
                            }
                        }
                        is Verif.Trouve -> Carte {
                            Text("✅ Compte trouvé", color = AD.pitch, fontWeight = FontWeight.Bold)
                            Text(v.nom, style = MaterialTheme.typography.headlineSmall)
                        }
                        Verif.Inconnu -> Carte {
                            Text("Aucun compte trouvé", color = AD.gold, fontWeight = FontWeight.Bold)
                            Text("Cet ID n'existe pas chez ${bm.nom}. Vérifie le numéro dans ton application.", color = AD.muted, fontSize = 13.sp)
                        }
                        is Verif.Erreur -> Text(v.msg, color = AD.red, fontSize = 13.sp)
                        Verif.Rien -> {}
                    }
                    // Continue appears only after the account has been found. Every other state
                    // shows the verify button instead.
                    if (verif.value is Verif.Trouve) {
                        GrosBouton("Continuer", { etape.intValue = 2 })
                    } else {
                        // Verif is set to Charge synchronously, so the button disables before the
                        // coroutine starts. The button is enabled only for IDs of at least 4
                        // digits.
                        GrosBouton(if (verif.value is Verif.Charge) "Vérification…" else "Vérifier l'ID",
                            { verif.value = Verif.Charge; scope.launch { verifierJoueur(bm, session, idJoueur, verif) } },
                            actif = id.length >= 4 && verif.value !is Verif.Charge)
                    }
                }
                // ÉTAPE 3 — montant
                2 -> {
                    val bm = bookmaker.value!!
                    // In wallet mode verif stays Rien, so no verified name is shown or passed on.
                    val nomVerifie = (verif.value as? Verif.Trouve)?.nom
                    Carte { Text("${if (wallet) "Portefeuille Roulette" else bm.nom + " · " + idJoueur.value}", fontWeight = FontWeight.Bold); if (nomVerifie != null) Text(nomVerifie, color = AD.pitch, fontSize = 13.sp) }
                    Text("Quel montant veux-tu déposer ?", style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Preset amounts below the bookmaker's minimum are hidden. A minimum of
                        // 1000 leaves chips for 1000, 2000 and 5000, while the wallet minimum of
                        // 100 keeps all four.
                        listOf(500, 1000, 2000, 5000).filter { it >= bm.min_montant }.forEach { m ->
                            FilterChip(selected = montant.value == m.toString(), onClick = { montant.value = m.toString() },
                                label = { Text(fcfa(m)) },
                                colors = FilterChipDefaults.filterChipColors(containerColor = AD.surface, labelColor = AD.text, selectedContainerColor = AD.orange, selectedLabelColor = Color(0xFF1A0E03)))
                        }
                    }
                    ChampTexte(montant.value, { montant.value = it.filter(Char::isDigit) }, "Montant", suffixe = "FCFA", clavier = KeyboardType.Number)
                    Text("Minimum ${fcfa(bm.min_montant)}.", color = AD.muted, fontSize = 12.sp)
                    erreur.value?.let { Text(it, color = AD.red, fontSize = 13.sp) }
                    GrosBouton(if (charge.value) "Patiente…" else "Générer mon code de paiement", {
                        // An empty or oversized amount gives toIntOrNull null and becomes 0, which
                        // is below any positive minimum. For example, "99999999999" exceeds Int
                        // and is rejected with the minimum message.
                        val m = montant.value.toIntOrNull() ?: 0
                        if (m < bm.min_montant) { erreur.value = "Le minimum est de ${fcfa(bm.min_montant)}."; return@GrosBouton }
                        charge.value = true; erreur.value = null
                        scope.launch { genererCodePaiement(bm, m, session, idJoueur, nomVerifie, depot, etape, erreur, charge) }
                    }, actif = !charge.value && montant.value.isNotBlank())
                    // Wallet mode has no ID step, so going back leaves the screen through
                    // onTerminer.
                    TextButton(onClick = { if (wallet) onTerminer() else etape.intValue = 1 }) { Text("← Retour", color = AD.muted) }
                }
                // ÉTAPE 4 — résumé et paiement
                else -> {
                    // The payment window defaults to 30 minutes when the config is missing. If no
                    // deposit is held, this step draws nothing.
                    depot.value?.let { d -> PaiementEtape(d, config?.fenetre_minutes ?: 30, session, { depot.value = it }, { recommencer() }, onTerminer) }
                }
            }
        }
    }
}

/**
 * Returns the whole minutes left in a payment window of `fenetre` minutes counted from creeLe,
 * never below 0. For example, created at 10:00:00.000Z with a 30-minute window and the time now
 * 10:12:30, the end is 10:30 and 17.5 minutes remain, which truncates to 17.
 */
internal fun minutesRestantes(creeLe: String?, fenetre: Int): Int {
    // The pattern requires milliseconds and a literal Z. A timestamp without them fails to parse
    // and falls back to the full window.
    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
    fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
    // Both a null creeLe (parsed as an empty string) and a parse failure lead to returning the
    // full window.
    val t0 = try { fmt.parse(creeLe.orEmpty())?.time } catch (_: Exception) { null }
        ?: return fenetre   // heure indisponible : on annonce la fenêtre pleine plutôt que 0
    val finMs = t0 + fenetre * 60_000L
    // Integer division truncates partial minutes, and coerceAtLeast turns an already expired
    // window into 0.
    return ((finMs - System.currentTimeMillis()) / 60_000).toInt().coerceAtLeast(0)
}
