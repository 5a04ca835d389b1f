package com.mivilin.agentdepot.ui.screens

import androidx.compose.runtime.MutableState

import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.sms.SmsLu

/** Envoie le texte et l'expéditeur du SMS lu pour le dépôt. */
private suspend fun envoyerLu(
    lu: SmsLu, status: DepositStatus,
    envoi: MutableState<Boolean>, message: MutableState<String?>
) = envoyer(status, envoi, message, lu.texte, lu.expediteur)
