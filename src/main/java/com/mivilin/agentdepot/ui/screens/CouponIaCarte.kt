/*
 * Renders one coupon inside a Carte: a header, one row per selection, then the total odds,
 * probability, analysis and code rows, each shown only when its field is present. Copying is
 * handed to CouponIaCopyAction together with the caller's copier callback.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.data.model.CouponIa
import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD

// Card that displays one IA coupon: its selections, total odds, combined probability,
// analysis and, when present, the coupon code with a copy button.
@Composable
internal fun CouponIaCarte(c: CouponIa, copier: (String?) -> Unit) {
    Carte {
        Text("🤖 Généré par IA", color = AD.pitch, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(c.titre, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        for (sel in c.selections) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes all remaining width, so the odds text always sits at
                // the right edge of the row.
                Column(Modifier.weight(1f)) {
                    Text("${sel.domicile} - ${sel.exterieur}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // A null libelle falls back to "À suivre". The colour follows pick, not
                    // libelle, so a labelled selection without a pick is still shown muted.
                    Text(sel.libelle ?: "À suivre", color = if (sel.pick != null) AD.pitch else AD.muted, fontSize = 12.sp)
                }
                // Selections without odds simply omit the right-hand value.
                if (sel.cote != null) {
                    Text(sel.cote.toString(), color = AD.gold, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        c.cote_totale?.let {
            Text("Cote totale ≈ $it", modifier = Modifier.padding(top = 6.dp), color = AD.gold, fontWeight = FontWeight.Bold)
        }
        // p is read as a fraction, and toInt truncates rather than rounds: 0.237 becomes 23.7 and
        // shows as 23 %.
        c.proba_combinee?.let { p ->
            Text("Probabilité que TOUT passe ≈ ${(p * 100).toInt()} % · une seule erreur fait perdre le coupon.",
                color = AD.muted, fontSize = 12.sp)
        }
        // An analysis made only of whitespace is hidden, just like a null one.
        c.analyse?.takeIf { it.isNotBlank() }?.let {
            Text(it, modifier = Modifier.padding(top = 4.dp), color = AD.muted, fontSize = 12.sp)
        }
        // isNullOrBlank hides the row for null, empty or whitespace-only codes.
        if (!c.code_coupon.isNullOrBlank()) {
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Code coupon : ${c.code_coupon}", modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                // CouponIaCopyAction reads the code at click time; only the raw code is copied,
                // without the "Code coupon" label.
                TextButton(onClick = CouponIaCopyAction(copier, c), content = LibelleCopier.contenu)
            }
        }
    }
}
