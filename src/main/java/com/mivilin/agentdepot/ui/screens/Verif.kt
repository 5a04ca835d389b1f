package com.mivilin.agentdepot.ui.screens

/**
 * État d'une vérification : rien, en cours, nom trouvé, inconnu ou erreur.
 */
internal sealed interface Verif {
    /**
     * Trouve and Erreur carry data; the other states are singletons compared by identity.
     */
    object Rien : Verif
    object Charge : Verif
    data class Trouve(val nom: String) : Verif
    object Inconnu : Verif
    data class Erreur(val msg: String) : Verif
}
