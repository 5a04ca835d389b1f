/*
 * Function object that starts playback of a search result by writing a built TvChaine into shared
 * state.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.TvChaine
import com.mivilin.agentdepot.data.model.TvMatchChaine

/**
 * Lance la lecture de la chaîne choisie dans la recherche.
 */
internal class ChoisirChaine(
    private val c: TvMatchChaine,
    private val lecture: MutableState<TvChaine?>,
) : () -> Unit {
    override fun invoke() {
        // Missing fields become null; both integer fields are set to 1.
        lecture.value = TvChaine(
            c.id,
            c.nom,
            null,
            c.logo,
            1,
            1,
            null,
        )
    }
}
