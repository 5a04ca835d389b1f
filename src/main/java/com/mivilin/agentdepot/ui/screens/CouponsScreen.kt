/*
 * Shows the coupons fetched from the API, filtered by a category chosen in a row of chips.
 * CouponsScreen keeps three pieces of remembered state: the selected filter, the loaded list and
 * an error flag. Changing the filter restarts the LaunchedEffect, which clears the list to bring
 * back the spinner, then fills it or raises the error. CouponCard draws one coupon and looks up
 * its category label in the same table that drives the chips, with the confidence category drawn
 * in gold.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.Coupon
import com.mivilin.agentdepot.ui.components.HeroHeader
import com.mivilin.agentdepot.ui.theme.AD

/**
 * Pairs of API category key and chip label, shown as chips in this order; the null key stands for
 * no filter.
 */
private val CATEGORIES = listOf(
    null to "Tous",
    "coupon_jour" to "🎟️ Coupon du jour",
    "confiance_jour" to "✅ Confiance",
    "score_exact" to "🎯 Score exact",
    "match_jour" to "⚽ Match du jour",
)

/**
 * Maps each key to its label, leaving out the null entry; CouponCard shows the raw key for a
 * category not found here.
 */
private val LIBELLE = CATEGORIES.filter { it.first != null }.associate { it.first!! to it.second }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CouponsScreen() {
    // Null means all categories and is passed unchanged to the coupons call.
    var filtre by remember { mutableStateOf<String?>(null) }
    var coupons by remember { mutableStateOf<List<Coupon>?>(null) }
    var erreur by remember { mutableStateOf(false) }

    // Keyed on filtre, so each chip tap cancels a running request and starts a new one; clearing
    // both coupons and erreur first puts the screen back in its loading state.
    LaunchedEffect(filtre) {
        coupons = null
        erreur = false
        try {
            val r = RetrofitClient.api.coupons(filtre)
            // body() is null on a non-2xx response, so an HTTP error shows the error text.
            coupons = r.body()
            erreur = coupons == null
        } catch (e: Exception) {
            erreur = true
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        HeroHeader("Coupons du jour", "NOS ANALYSES")
        Spacer(Modifier.height(12.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(CATEGORIES) { (key, label) ->
                FilterChip(
                    selected = filtre == key,
                    onClick = { filtre = key },
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Order matters: a failed load leaves coupons null, so erreur must be tested before the
        // null check or the spinner would never go away. The later coupons!! is reached only once
        // that check has ruled out null.
        when {
            erreur -> Text("Impossible de charger les coupons.",
                modifier = Modifier.padding(20.dp), color = AD.muted)
            coupons == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AD.orange)
            }
            coupons!!.isEmpty() -> Text("Aucun coupon publié pour le moment. Reviens bientôt !",
                modifier = Modifier.padding(20.dp), color = AD.muted)
            else -> LazyColumn(
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This block runs again after a chip tap has reset coupons to null, so no !! here.
                items(coupons.orEmpty()) { c -> CouponCard(c) }
            }
        }
    }
}

@Composable
fun CouponCard(c: Coupon) {
    // Compared against the raw key from CATEGORIES, not against its label.
    val isConfiance = c.categorie == "confiance_jour"
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = AD.surface),
        border = BorderStroke(
            if (isConfiance) 1.5.dp else 1.dp,
            if (isConfiance) AD.gold else AD.line
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                LIBELLE[c.categorie] ?: c.categorie,
                color = if (isConfiance) AD.gold else AD.orange,
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(c.titre, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // A String under "texte" is shown as is. Otherwise each entry becomes its own "key :
            // value" line, so {cote=1.8, pari=1X} gives two lines, and a null contenu gives an
            // empty string.
            val texte = c.contenu?.get("texte") as? String
                ?: c.contenu?.entries?.joinToString("\n") { (k, v) -> "$k : $v" }.orEmpty()
            Text(texte, color = AD.text.copy(alpha = 0.9f), fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(8.dp))
            Text("Analyse indicative — aucun gain garanti. Joue avec modération.",
                color = AD.muted, fontSize = 11.sp)
        }
    }
}
