package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

/** Ferme la confirmation « annuler le dépôt ? » sans rien envoyer. */
private class FermerConfirmation(
    private val confirmerAnnulation: MutableState<Boolean>
) : () -> Unit {
    /**
     * Leaves the deposit and the annulation flag untouched.
     */
    override fun invoke() {
        confirmerAnnulation.value = false
    }

}
