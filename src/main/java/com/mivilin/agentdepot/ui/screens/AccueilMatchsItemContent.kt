/*
 * Draws the match at index i as a fixed 280 dp wide card in a lazy list. Tapping the card writes
 * that match into the shared detail state, and i must be a valid index into items.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccueilMatchsItemContent(
	private val items: List<com.mivilin.agentdepot.data.model.MatchItem>,
	private val detail: androidx.compose.runtime.MutableState<com.mivilin.agentdepot.data.model.MatchItem?>
) {
	@Composable public operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke(i: Int) {
		val m = items[i]
		MatchCarte(m = m, onClick = { detail.value = m }, modifier = Modifier.width(280.dp))
	}
}
