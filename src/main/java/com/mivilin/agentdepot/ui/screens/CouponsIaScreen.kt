/*
 * Shows the AI coupon screen. A single network fetch fills a nullable response state, and every
 * section is derived from that state on each recomposition. While the response is null and no
 * error is flagged, a spinner shows. Once the response arrives, the screen draws a card of settled
 * results, day tabs, the coupons of the selected day and a warning text. The selected day is an
 * index into the sorted day keys, which keeps the tabs and the coupon list in step.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.IaCouponsResponse
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD

@Composable
fun CouponsIaScreen() {
    val ctx = LocalContext.current
    var couponsIaResponse by remember { mutableStateOf<IaCouponsResponse?>(null) }
    var couponsIaErreur by remember { mutableStateOf(false) }
    // Index into the sorted day keys built below; 0 selects the first key, and a tab click stores
    // the tab's position here.
    var couponsIaJour by remember { mutableIntStateOf(0) }
    // Runs once when the screen enters composition. A thrown exception or an HTTP error (no body)
    // sets the error flag.
    LaunchedEffect(Unit) {
        try {
            couponsIaResponse = RetrofitClient.api.iaCoupons().body()
            couponsIaErreur = couponsIaResponse == null
        } catch (e: Exception) {
            couponsIaErreur = true
        }
    }
    // Sorting gives a fixed order to the map keys, so an index always maps to the same day; with
    // keys {"b", "a"}, index 0 is "a".
    val jours = couponsIaResponse?.jours?.keys?.sorted() ?: emptyList()
    // getOrNull turns an index past the end into an empty list; for example, index 1 with a single
    // day key yields no coupons.
    val coupons = jours.getOrNull(couponsIaJour)?.let { couponsIaResponse?.jours?.get(it) } ?: emptyList()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // In the catch path the response stays null, so only this error card shows and the spinner
        // condition below is false.
        if (couponsIaErreur) Carte(contenu = ErreurCouponsIa.contenu)
        if (couponsIaResponse == null && !couponsIaErreur) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AD.orange)
            }
        }
        couponsIaResponse?.bilan?.let { bilan ->
            Carte {
                Text(
                    "📊 Bilan réel de l'IA (${bilan.jours ?: 30} jours)",
                    fontWeight = FontWeight.ExtraBold
                )
                // The "not settled yet" text shows only when no coupon is settled and no selection
                // is counted; with coupons_regles 0, gagnees 2 and perdues 1 the total is 3, so
                // the counts show instead.
                if (((bilan.coupons_regles ?: 0) == 0) &&
                    ((bilan.selections_gagnees ?: 0) + (bilan.selections_perdues ?: 0)) == 0
                ) {
                    Text(
                        "Aucun coupon n'est encore réglé. Les résultats s'afficheront ici automatiquement, gains ET pertes.",
                        color = AD.muted,
                        fontSize = 12.sp
                    )
                } else {
                    // The rate is multiplied by 100 and truncated by toInt, so 0.666 shows as 66
                    // %. A null rate drops the suffix.
                    Text(
                        "Coupons gagnés : ${bilan.coupons_gagnes ?: 0} sur ${bilan.coupons_regles ?: 0}" +
                            (bilan.taux_coupons?.let { " (${(it * 100).toInt()} %)" } ?: ""),
                        fontSize = 13.sp
                    )
                    Text(
                        "Sélections gagnées : ${bilan.selections_gagnees ?: 0} · perdues : ${bilan.selections_perdues ?: 0}" +
                            (bilan.taux_selections?.let { " (${(it * 100).toInt()} % de réussite)" }
                                ?: ""),
                        fontSize = 13.sp
                    )
                }
            }
        }
        // Onglets Jour (aujourd'hui / demain)
        if (jours.size > 1) {
            // Tabs appear only for two or more days. Labels depend only on position: index 0 reads
            // "Aujourd'hui" and every later index reads "Demain".
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                jours.forEachIndexed { i, d ->
                    puce(
                        couponsIaJour == i,
                        { couponsIaJour = i },
                        if (i == 0) "Aujourd'hui" else "Demain"
                    )
                }
            }
        }
        // Requiring a loaded response keeps this empty-state card hidden while the spinner or the
        // error card is showing.
        if (couponsIaResponse != null && coupons.isEmpty()) Carte(contenu = AucunCouponIa.contenu)
        coupons.forEach { ia ->
            CouponIaCarte(ia) { code ->
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The code passed back by the coupon card becomes the primary clip under the label
                // "coupon", replacing any earlier clip.
                cm.setPrimaryClip(ClipData.newPlainText("coupon", code))
            }
        }
        // The warning text, when the response carries one, is drawn after all coupons.
        couponsIaResponse?.avertissement?.let {
            Text(it, color = AD.muted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(12.dp))
    }
}
