/*
 * Builds the scrolling home screen from three sources: fixed content, the passed config, and two
 * short lists fetched from the API when the screen is first shown. AccueilScreen keeps the fetched
 * coupons and deposits in remembered state, and the matching sections appear only once those lists
 * are non-empty. Banners come from config.bannieres and fall back to three fixed posters from
 * AccueilContenus when there are none. AffichePoster draws each remote banner. All navigation goes
 * through callbacks supplied by the caller.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.urlMedia
import com.mivilin.agentdepot.data.model.ConfigResponse
import com.mivilin.agentdepot.data.model.Coupon
import com.mivilin.agentdepot.data.model.DepositItem
import com.mivilin.agentdepot.ui.components.BookmakerLogo
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.components.GrosBouton
import com.mivilin.agentdepot.ui.components.HeroHeader
import com.mivilin.agentdepot.ui.components.StatusPill
import com.mivilin.agentdepot.ui.components.Titre
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.theme.AD

/**
 * Emoji and label pairs, destructured in the sports bar; these items are display-only and have no
 * click handling.
 */
private val SPORTS = listOf(
    "⚽" to "Football", "🏀" to "Basket", "🎾" to "Tennis", "🥊" to "Boxe",
    "🏇" to "Hippisme", "🏐" to "Volley", "🏏" to "Cricket", "🏈" to "Rugby",
)

@Composable
fun AccueilScreen(config: ConfigResponse?, session: SessionManager, versDepot: () -> Unit, versRetrait: () -> Unit, versCoupons: () -> Unit, onNavigue: (String) -> Unit = {}) {
    // Both lists start empty, so their sections stay hidden until a load succeeds; the state
    // survives recomposition but is rebuilt when the screen leaves and re-enters composition.
    var coupons by remember { mutableStateOf(emptyList<Coupon>()) }
    var depots by remember { mutableStateOf(emptyList<DepositItem>()) }
    // A Unit key makes this run once per entry into composition. The two separate try blocks let
    // the deposit list still load when the coupon call throws.
    LaunchedEffect(Unit) {
        // A non-success response gives a null body, which orEmpty turns into an empty list. Any
        // exception is swallowed and leaves the list as it was. Only the first three coupons are
        // kept.
        try { coupons = RetrofitClient.api.coupons().body().orEmpty().take(3) } catch (_: Exception) {}
        try { depots = RetrofitClient.api.depots().body().orEmpty().take(4) } catch (_: Exception) {}
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        HeroHeader("Dépose. Joue.\nGagne.", "BIENVENUE 👋", contenu = AccueilContenus.accroche)
        // Grille des fonctions
        GrilleFonctions(onNavigue)
        // Barre des sports
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(SPORTS) { (emoji, nom) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(emoji, fontSize = 22.sp)
                    Text(nom, color = AD.muted, fontSize = 11.sp)
                }
            }
        }
        // Both a null config and a missing banner list end up empty here, which selects the
        // fallback branch below.
        val affiches = config?.bannieres.orEmpty()
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // With banners, each URL becomes a poster. Without any, exactly three fixed posters
            // are shown instead.
            if (affiches.isNotEmpty()) items(affiches) { AffichePoster(it) } else {
                item(content = AccueilContenus.afficheGrandsMatchs)
                item(content = AccueilContenus.afficheDepot)
                item(content = AccueilContenus.afficheAnalyses)
            }
        }
        // Each button gets weight 1f, so the two buttons share the row width equally.
        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GrosBouton("Déposer", versDepot, Modifier.weight(1f))
            GrosBouton("Retirer", versRetrait, Modifier.weight(1f), secondaire = true)
        }
        AccueilMatchs(versCoupons)
        Titre("Bookmakers disponibles")
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no config, this row has no items and draws nothing beyond its padding.
            items(config?.bookmakers.orEmpty()) { BookmakerLogo(it, Modifier.width(110.dp).height(58.dp)) }
        }
        if (coupons.isNotEmpty()) {
            Row(Modifier.padding(horizontal = 20.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Coupons du jour", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Uses the same callback that AccueilMatchs receives, so both entry points lead to
                // the same destination.
                TextButton(onClick = versCoupons, content = AccueilContenus.toutVoir)
            }
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                coupons.forEach { CouponCard(it) }
            }
        }
        if (depots.isNotEmpty()) {
            Titre("Mes derniers dépôts")
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                depots.forEach { d ->
                    Carte {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The amount is formatted by fcfa, and the bookmaker name is
                                // upper-cased for display only.
                                Text("${fcfa(d.montant)} → ${d.bookmaker.uppercase()}", fontWeight = FontWeight.Bold)
                                // For a value shaped like yyyy-MM-ddTHH:mm:ss, take(16) keeps
                                // everything up to the minutes, and the T separator becomes a
                                // space. Shorter strings pass through whole.
                                Text(d.cree_le.take(16).replace("T", " "), color = AD.muted, fontSize = 12.sp)
                            }
                            StatusPill(d.statut)
                        }
                    }
                }
            }
        }
        // Leaves room below the last card so it does not sit flush against the end of the scroll.
        Spacer(Modifier.height(16.dp))
    }
}

/** Bannière distante de la config, au format des vignettes (300 x 150 dp). */
@Composable
private fun AffichePoster(url: String) {
    // No content description is given, so accessibility services skip the image. Crop scales the
    // image to fill the box and trims whatever overflows.
    AsyncImage(urlMedia(url), null, Modifier.width(300.dp).height(150.dp).clip(RoundedCornerShape(20.dp)), contentScale = ContentScale.Crop)
}
