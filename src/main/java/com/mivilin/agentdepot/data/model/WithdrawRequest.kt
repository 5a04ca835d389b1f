/*
 * Holds one withdrawal order: bookmaker and client id, whole-number amount, receiving OM number
 * and withdrawal code.
 */
package com.mivilin.agentdepot.data.model

data class WithdrawRequest(
    val bookmaker: String,
    val bookmaker_id: String,        // identifiant client sur le bookmaker
    val montant: Int,                // montant à retirer
    val numero_om_reception: String, // OM de réception
    val code_retrait: String         // code de retrait
)
