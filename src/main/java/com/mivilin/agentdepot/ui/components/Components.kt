/*
 * Shared Compose building blocks for the app's screens: an amount formatter, bookmaker logo and
 * tile, decorative headers and posters, a status badge, a button, a text field and a card.
 * BookmakerTile builds on BookmakerLogo, which shows either a remote image resolved by urlMedia or
 * a colored badge from couleurBk. HeroHeader draws StadiumBackdrop underneath a column that runs
 * the caller's content. None of these composables keeps state; each draws from its parameters and
 * reports clicks or edits through callbacks, so the caller owns selection and field values.
 */
package com.mivilin.agentdepot.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mivilin.agentdepot.data.api.urlMedia
import com.mivilin.agentdepot.data.model.BookmakerInfo
import com.mivilin.agentdepot.ui.theme.AD
import java.text.NumberFormat
import java.util.Locale

/**
 * The number is converted to Long first, so fractions are dropped toward zero (1234.9 becomes
 * 1234). The French locale inserts a space-like grouping separator, so 1500000 gives "1 500 000
 * F".
 */
fun fcfa(n: Number): String =
    NumberFormat.getInstance(Locale.FRANCE).format(n.toLong()) + " F"

/**
 * Codes must match exactly, including case; any other code falls back to AD.surface2. This color
 * is used only when the bookmaker has no logo URL.
 */
private fun couleurBk(code: String) = when (code) {
    "1win" -> Color(0xFF0B57D0); "winwin" -> Color(0xFFD83A3A)
    "1xbet" -> Color(0xFF1B5FC1); "melbet" -> Color(0xFFE8A200)
    "linebet" -> Color(0xFF00897B); "888starz" -> Color(0xFF7B2FBE)
    "betwinner" -> Color(0xFF16975B); "coldbet" -> Color(0xFF0097B2)
    "goldpari" -> Color(0xFFB8901C); else -> AD.surface2
}

/** Logo de l'opérateur : image distante si disponible, sinon vignette colorée avec le nom. */
@Composable
fun BookmakerLogo(b: BookmakerInfo, modifier: Modifier = Modifier) {
    // A null url means no usable logo, and both the background and the content below depend on it.
    val url = urlMedia(b.logo)
    // With an image, a light neutral background keeps transparent logos readable; without one, the
    // brand color fills the badge.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (url != null) Color(0xFFF4F6FB) else couleurBk(b.code)),
        contentAlignment = Alignment.Center,
    ) {
        // Coil loads the image asynchronously; ContentScale.Fit keeps the whole logo inside the
        // padded area without cropping.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = b.nom,
                modifier = Modifier.fillMaxSize().padding(10.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Melbet's badge is yellow, so it gets dark text for contrast; maxLines = 1 means long
            // names are cut off rather than wrapped.
            Text(
                b.nom,
                modifier = Modifier.padding(6.dp),
                color = if (b.code == "melbet") Color(0xFF1A1200) else Color.White,
                fontWeight = FontWeight.ExtraBold, fontSize = 14.sp,
                textAlign = TextAlign.Center, maxLines = 1,
            )
        }
    }
}

/**
 * The whole card is clickable. Selection shows only through the border, 2dp orange versus 1dp line
 * color, and the caller decides which tile is selected.
 */
@Composable
fun BookmakerTile(
    b: BookmakerInfo,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AD.surface),
        border = BorderStroke(if (selected) 2.dp else 1.dp,
            if (selected) AD.orange else AD.line),
    ) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The fixed 58dp logo height keeps tiles the same height whatever the image's aspect
            // ratio.
            BookmakerLogo(b, Modifier.fillMaxWidth().height(58.dp))
            Spacer(Modifier.height(6.dp))
            // min_montant is printed raw rather than through fcfa, so it has no thousands
            // grouping.
            Text("Min ${b.min_montant} F", color = AD.muted, fontSize = 11.5.sp)
        }
    }
}

/** Fond décoratif dessiné sur un Canvas. */
@Composable
fun StadiumBackdrop(modifier: Modifier = Modifier) {
    // The canvas has no size of its own and draws over whatever bounds the modifier gives it.
    Canvas(modifier = modifier) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF0B3D2E), Color(0xFF06170E))))
        // Dividing the height by 6 and drawing at k = 1..5 gives five evenly spaced lines, none on
        // the edges; for a height of 300 the lines fall at 50, 100, 150, 200 and 250.
        val pas = size.height / 6f
        for (k in 1..5) {
            drawLine(
                Color.White.copy(alpha = 0.06f),
                Offset(0f, pas * k), Offset(size.width, pas * k),
                strokeWidth = 2f,
            )
        }
    }
}

@Composable
fun HeroHeader(
    titre: String,
    sous: String,
    modifier: Modifier = Modifier,
    contenu: @Composable ColumnScope.() -> Unit = {},
) {
    // Only the bottom corners are rounded, and the clip also trims the backdrop and the emoji.
    Box(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize makes the backdrop take the size set by the column without affecting
        // measurement, so the header's height comes from its text and content.
        StadiumBackdrop(Modifier.matchParentSize())
        // illustration : ballon en emoji.
        Text(
            "⚽", modifier = Modifier.align(Alignment.BottomEnd)
                .padding(end = 18.dp, bottom = 6.dp),
            fontSize = 72.sp, color = Color.White.copy(alpha = 0.95f),
        )
        // statusBarsPadding pushes the text below the system status bar when the header is drawn
        // edge to edge. Because the column is placed after the emoji, the text is drawn on top of
        // it.
        Column(
            Modifier.statusBarsPadding().padding(start = 20.dp, end = 20.dp,
                top = 18.dp, bottom = 26.dp)
        ) {
            Text(sous, color = AD.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(titre, style = MaterialTheme.typography.headlineLarge, color = Color.White)
            // Caller content runs inside the same padded column, directly after the title.
            contenu()
        }
    }
}

/** Vignette dégradée avec emoji et accroche. */
@Composable
fun Poster(emoji: String, titre: String, sous: String,
           c1: Color, c2: Color, modifier: Modifier = Modifier) {
    // The poster's size comes only from the caller's modifier.
    Box(
        modifier.clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(c1, c2))),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(emoji, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 14.dp),
            fontSize = 84.sp, color = Color.White.copy(alpha = 0.9f))
        // Limiting the text to 66% of the width after padding leaves room for the large emoji
        // anchored at the right.
        Column(
            Modifier.padding(18.dp).fillMaxWidth(0.66f).align(Alignment.CenterStart)
        ) {
            Text(titre, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                color = Color.White, lineHeight = 23.sp)
            Spacer(Modifier.height(4.dp))
            Text(sous, fontSize = 12.5.sp, color = Color.White.copy(alpha = 0.85f))
        }
    }
}

@Composable
fun Titre(texte: String, modifier: Modifier = Modifier) {
    // The 20dp side padding is added to the caller's modifier and lines up with HeroHeader's 20dp
    // inset.
    Text(texte, modifier.padding(horizontal = 20.dp),
        style = MaterialTheme.typography.titleMedium, color = AD.text)
}

@Composable
fun StatusPill(statut: String) {
    // Several backend statuses share one label: "paiement_verifie" and "en_cours" both show "Dépôt
    // en cours", and "rejete" and "echoue" both show "Refusé". Any unknown status is shown as its
    // raw code in muted color.
    val (label, color) = when (statut) {
        "en_attente" -> "En attente" to AD.gold
        "en_attente_paiement" -> "En attente de paiement" to AD.gold
        "paiement_verifie" -> "Dépôt en cours" to AD.orange
        "approuve" -> "Approuvé" to AD.orange
        "en_cours" -> "Dépôt en cours" to AD.orange
        "paye" -> "Payé" to AD.pitch
        "depose" -> "Effectué" to AD.pitch
        "a_valider_admin" -> "Validation en cours" to AD.blue
        "rejete" -> "Refusé" to AD.red
        "echoue" -> "Refusé" to AD.red
        "expire" -> "Expiré" to AD.muted
        else -> statut to AD.muted
    }
    // The clip comes before the background so the 15%-alpha tint takes the rounded pill shape in
    // the same hue as the text.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
fun GrosBouton(
    texte: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    actif: Boolean = true, secondaire: Boolean = false,
) {
    // When actif is false, the disabled colors apply whatever secondaire is set to.
    Button(
        onClick = onClick, enabled = actif,
        modifier = modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondaire) AD.surface2 else AD.orange,
            contentColor = if (secondaire) AD.text else Color(0xFF1A0E03),
            disabledContainerColor = AD.surface2,
            disabledContentColor = AD.muted,
        ),
    ) {
        Text(texte, fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp)
    }
}

@Composable
fun ChampTexte(
    valeur: String, onChange: (String) -> Unit, libelle: String,
    modifier: Modifier = Modifier, clavier: KeyboardType = KeyboardType.Text,
    suffixe: String? = null, actif: Boolean = true,
) {
    // The field is controlled: the caller must feed onChange back into valeur, or the typed text
    // won't appear. A null suffixe passes no suffix slot at all.
    OutlinedTextField(
        value = valeur, onValueChange = onChange, enabled = actif,
        label = { Text(libelle) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = clavier),
        suffix = suffixe?.let { { Text(it, color = AD.muted) } },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = AD.surface, unfocusedContainerColor = AD.surface,
            focusedBorderColor = AD.orange, unfocusedBorderColor = AD.line,
            focusedLabelColor = AD.orange,
        ),
    )
}

@Composable
fun Carte(modifier: Modifier = Modifier, contenu: @Composable ColumnScope.() -> Unit) {
    // The card always fills the available width, and its content is laid out vertically with 16dp
    // inner padding.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = AD.surface),
        border = BorderStroke(1.dp, AD.line),
    ) { Column(Modifier.padding(16.dp), content = contenu) }
}
