package com.mivilin.agentdepot.ui.screens

import com.mivilin.agentdepot.data.model.AideConfig

/** Réglages du centre d'aide, reçus avec la config du serveur (vides tant qu'elle n'est pas arrivée). */
object AideCfg {
    var ussd: String = ""
    var operateur: String = ""
    var agentWa: String = ""

    // Un champ absent garde sa valeur précédente.
    fun maj(a: AideConfig) {
        a.ussd_solde?.let { ussd = it }
        a.numero_operateur?.let { operateur = it }
        a.whatsapp_agent?.let { agentWa = it }
    }
}
