/*
 * Carries the montant, numero and mode for a wallet withdrawal.
 */
package com.mivilin.agentdepot.data.model

data class WalletWithdrawRequest(
    val montant: Int,
    val numero: String,
    val mode: String
)
