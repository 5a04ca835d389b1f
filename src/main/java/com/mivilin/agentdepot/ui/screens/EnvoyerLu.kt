package com.mivilin.agentdepot.ui.screens

import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.sms.SmsLu

/** Envoie le texte et l'expéditeur du SMS lu pour le dépôt. */
internal suspend fun verifierPaiement(
    lu: SmsLu, status: DepositStatus,
    envoi: (Boolean) -> Unit, message: (String?) -> Unit
) = envoyer(status, envoi, message, lu.texte, lu.expediteur)
