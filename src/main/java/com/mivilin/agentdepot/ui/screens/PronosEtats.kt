/*
 * Eleven one-line wrappers over Compose state holders: the two readers return the current value,
 * and the setters overwrite it with no checks or merging. Since these are Compose snapshot states,
 * each write is seen by composables reading that state.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.IaCouponsResponse
import com.mivilin.agentdepot.data.model.IaMatchResponse
import com.mivilin.agentdepot.data.model.MatchItem
import com.mivilin.agentdepot.data.model.MatchsAccueil

// Small helpers that read and write screen state holders for the home matches,
// match details and coupon screens.
private fun readAccueilMatchs(state: MutableState<MatchsAccueil?>): MatchsAccueil? {
    // Gives null both before anything is stored and after null was set.
    return state.value
}

private fun readAccueilItem(state: MutableState<MatchItem?>): MatchItem? {
    return state.value
}

/**
 * Any Int is stored as given, negative or past the list end, so callers must keep it in range.
 */
private fun setPronosIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Passing null clears the stored home matches.
 */
private fun setMatchsAccueil(state: MutableState<MatchsAccueil?>, accueil: MatchsAccueil?) {
    state.value = accueil
}

private fun setMatchsIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setMatchsItem(state: MutableState<MatchItem?>, item: MatchItem?) {
    state.value = item
}

private fun setMatchResponse(
    state: MutableState<IaMatchResponse?>,
    response: IaMatchResponse?
) {
    // Replaces the previous response entirely; null clears it.
    state.value = response
}

private fun setCouponsResponse(
    state: MutableState<IaCouponsResponse?>,
    response: IaCouponsResponse?
) {
    state.value = response
}

private fun setCouponsIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setAccueilMatchs(state: MutableState<MatchsAccueil?>, accueil: MatchsAccueil?) {
    state.value = accueil
}

/**
 * Holds the same type as setMatchsItem but writes whatever holder it is given.
 */
private fun setAccueilItem(state: MutableState<MatchItem?>, item: MatchItem?) {
    state.value = item
}
