/*
 * Draws one team line for a match summary: the bold name, a strip of small coloured squares for
 * recent form, and the score when there is one. All three sit in a single vertically centred Row,
 * so the squares and the score line up across rows whatever the length of the name.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.agentdepot.ui.theme.AD

/**
 * One team line: name, up to five recent-form marks (W / L / other), then the score if known.
 */
@Composable
internal fun LigneEquipe(nom: String, score: Int?, forme: String?) {
    // Arrangement.Start changes nothing visible here, since the weighted name already takes up all
    // the spare width.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the name all leftover width, which pushes the form marks and score to
        // the right edge. One line keeps every row the same height.
        Text(nom, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // Only the first five characters are drawn, one square each: 'W' is pitch-coloured, 'L'
        // red, any other character muted. A null or empty form draws nothing.
        forme?.take(5)?.forEach { c ->
            Box(
                Modifier.padding(start = 3.dp).size(16.dp).clip(RoundedCornerShape(4.dp))
                    .background(if (c == 'W') AD.pitch else if (c == 'L') AD.red else AD.muted),
                contentAlignment = Alignment.Center
            ) {
                // Each square also prints its own character in white, so a mark other than W or L
                // still reads as its letter and not only as a muted colour.
                Text(c.toString(), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
        // A score of 0 is still shown; only null leaves the score out.
        if (score != null) {
            // The 12 dp start padding separates the score from the last square, or from the name
            // when there is no form.
            Text(
                score.toString(),
                Modifier.padding(start = 12.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
