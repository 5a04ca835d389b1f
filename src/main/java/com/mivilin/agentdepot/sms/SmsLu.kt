package com.mivilin.agentdepot.sms

/** Un SMS lu dans la boîte de réception. */
data class SmsLu(
    val texte: String,
    val expediteur: String?
)
