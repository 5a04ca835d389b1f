package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivilin.agentdepot.ui.components.Carte
import com.mivilin.agentdepot.ui.theme.AD

/**
 * Les grandes cases de l'accueil. cible est le nom d'un Onglet (Onglet.valueOf(cible)).
 */
private val TUILES = listOf(
    Tuile("🎡", "Roulette", "Un tirage toutes les 2 min", "ROULETTE"),
    Tuile("⚽", "Pronos", "Matchs et coupons IA", "COUPONS"),
    Tuile("📺", "TV en direct", "Matchs et chaînes de sport", "TV"),
    Tuile("💬", "Communauté", "Discute avec les joueurs", "COMMUNAUTE"),
    Tuile("🎁", "Parrainage", "1 % des dépôts de tes amis", "PARRAINAGE"),
    Tuile("🆘", "Aide", "Touche ton problème", "AIDE"),
)

/** Grille des fonctions : deux cases par ligne ; une case passe sa cible à onNavigue. */
@Composable
fun GrilleFonctions(onNavigue: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TUILES.chunked(2).forEach { ligne ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ligne.forEach { t ->
                    Carte(Modifier.weight(1f).clickable { onNavigue(t.cible) }) {
                        Text(t.icone, fontSize = 26.sp)
                        Text(t.titre, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, maxLines = 1)
                        Text(t.sous, color = AD.muted, fontSize = 11.sp, lineHeight = 14.sp, minLines = 2, maxLines = 2)
                    }
                }
            }
        }
    }
}
