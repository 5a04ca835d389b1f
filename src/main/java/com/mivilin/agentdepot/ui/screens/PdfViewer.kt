/*
 * Shows a cached PDF inside the app, one page after another in a vertical list, with a header for
 * closing and zooming. The effect keyed on docId fetches the file through PdfCache, opens it in
 * the shared PdfRendu on the IO dispatcher to get the page count, and moves the text state from
 * loading to ok or error. The zoom state sets both the column width in dp and the pixel width each
 * PagePdf asks the renderer for. The renderer instance lives as long as the screen and is closed
 * when the screen leaves composition.
 */
package com.mivilin.agentdepot.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.ui.theme.AD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//  PdfViewerScreen — visionneuse PDF interne
//
//  Obtient le PDF (mis en cache) puis l'affiche page par page.
//  En-tête = bouton Fermer + titre + boutons « zoom - » / « zoom + »
//  par pas de 0,5 (de 1 à 3). Pages empilées dans une liste verticale.
// ─────────────────────────────────────────────────────────────────────────
@Composable
fun PdfViewerScreen(docId: Int, titre: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // The header draws in every state, and only these three strings choose what goes below it.
    val etat = remember { mutableStateOf("chargement") } // chargement | ok | erreur
    val erreur = remember { mutableStateOf<String?>(null) }
    val nbPages = remember { mutableIntStateOf(0) }
    val zoom = remember { mutableFloatStateOf(1f) } // 1.0, 1.5, 2.0, 2.5, 3.0

    // The renderer is remembered so recompositions reuse the same open document, and the
    // DisposableEffect closes it once when the screen goes away.
    val rendu = remember { PdfRendu() }
    DisposableEffect(Unit) {
        onDispose { rendu.fermer() }
    }

    // Keyed on docId, so a new document id cancels the running load and starts it again.
    LaunchedEffect(docId) {
        etat.value = "chargement"
        try {
            val file = PdfCache.obtenir(context, docId)
            // Opening runs off the main thread, and its return value is taken as the page count
            // that sizes the list.
            nbPages.intValue = withContext(Dispatchers.IO) { rendu.ouvrir(file) }
            etat.value = "ok"
        } catch (e: Exception) {
            // An exception with no message still gets a readable text, so the error branch always
            // has something to show.
            erreur.value = e.message ?: "Lecture impossible."
            etat.value = "erreur"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AD.bg),
    ) {
        // ── En-tête ─────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AD.surface)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { PdfViewerContenus.retour(this) }
            Text(titre, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            // Steps are 0.5 between 1 and 3. From 1.5, minus gives 1.0, and then the button is
            // disabled. The clamp still guards against going below 1.
            TextButton(
                onClick = { zoom.floatValue = (zoom.floatValue - 0.5f).coerceAtLeast(1f) },
                enabled = zoom.floatValue > 1f,
            ) { PdfViewerContenus.zoomMoins(this) }
            // From 3.0, plus would give 3.5, but the clamp keeps it at 3.0, and the button is
            // disabled there.
            TextButton(
                onClick = { zoom.floatValue = (zoom.floatValue + 0.5f).coerceAtMost(3f) },
                enabled = zoom.floatValue < 3f,
            ) { PdfViewerContenus.zoomPlus(this) }
        }

        if (etat.value == "chargement") {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = AD.orange)
                    Spacer(Modifier.height(10.dp))
                    Text("Chargement du document…", color = AD.muted, fontSize = 13.sp)
                }
            }
        } else if (etat.value == "erreur") {
            Box(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(erreur.value ?: "Erreur", color = AD.red)
            }
        } else {
            // Largeur d'une page = largeur écran * zoom. Défile en horizontal
            // si zoom > 1.
            val widthDp = LocalConfiguration.current.screenWidthDp
            // On a 360 dp screen at zoom 2, the column is 720 dp wide, so the outer Box scrolls
            // sideways to show the rest.
            val pageWidthDp = (widthDp.toFloat() * zoom.floatValue).dp
            Box(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart,
            ) {
                // The lazy list composes only visible pages, so each PagePdf renders its bitmap
                // only when it scrolls into view.
                LazyColumn(modifier = Modifier.width(pageWidthDp)) {
                    items(nbPages.intValue) { i -> PagePdf(rendu, i, zoom.floatValue) }
                }
            }
        }
    }
}

/**
 * Rend la page [i] à une largeur proportionnelle au zoom courant pour rester nette.
 */
@Composable
private fun PagePdf(rendu: PdfRendu, i: Int, zoom: Float) {
    val density = LocalDensity.current.density
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Largeur cible en pixels = largeur écran en dp * densité * zoom, bornée entre 400 et 2600.
    val largeurPx = (screenWidthDp * density * zoom).toInt().coerceIn(400, 2600)
    // Keying on the page and the pixel width resets the bitmap to null on any zoom change, so the
    // spinner shows until the new resolution is rendered.
    var bmp by remember(i, largeurPx) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(i, largeurPx) {
        // Any rendering exception turns into null, so that page keeps showing the 320 dp
        // placeholder.
        bmp = try { rendu.page(i, largeurPx) } catch (e: Exception) { null }
    }
    if (bmp == null) {
        Box(
            modifier = Modifier.fillMaxWidth().height(320.dp),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = AD.orange) }
    } else {
        // A delegated var cannot be smart-cast, so the non-null assertion follows the explicit
        // null check. FillWidth scales the clamped bitmap to the column width.
        Image(
            bitmap = bmp!!.asImageBitmap(),
            contentDescription = "Page ${i + 1}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            contentScale = ContentScale.FillWidth,
        )
    }
}
