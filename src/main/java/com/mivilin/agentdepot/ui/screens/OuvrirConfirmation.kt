package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

/** Ouvre la confirmation « annuler le dépôt ? ». */
private class OuvrirConfirmation(
    private val confirmerAnnulation: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only opens the dialog; BoutonAnnuler sends the actual cancel request.
     */
    override fun invoke() {
        confirmerAnnulation.value = true
    }

}
