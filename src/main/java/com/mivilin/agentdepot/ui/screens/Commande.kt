/*
 * Sealed command hierarchy: Aller holds an Onglet and parole, Ecouter takes nothing, Question
 * holds texte.
 */
package com.mivilin.agentdepot.ui.screens

sealed class Commande {

    data class Aller(
        val onglet: Onglet,
        val parole: String,
    ) : Commande()

    object Ecouter : Commande()

    data class Question(
        val texte: String,
    ) : Commande()
}
