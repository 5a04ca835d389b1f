/*
 * Displays the cancellation warning for a deposit, worded by its status.
 */
package com.mivilin.agentdepot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.mivilin.agentdepot.data.model.DepositStatus

@Composable
private fun DepositAnnulationText(d: DepositStatus) {
    // Only statut "a_valider_admin" gets the manual-refund warning; any other value falls to the
    // pay-first advice.
    Text(if (d.statut == "a_valider_admin")
        "Ton paiement est déjà arrivé : si tu annules, l'agent devra te rembourser à la main. Continuer ?"
    else
        "Si tu as déjà payé, n'annule pas : appuie plutôt sur « J'ai payé ». Un paiement fait après l'annulation ne sera pas crédité automatiquement.")
}
