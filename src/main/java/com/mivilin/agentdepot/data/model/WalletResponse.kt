/*
 * Bundles the wallet solde, its mouvements and retraits, and the depot_min and retrait_min limits.
 */
package com.mivilin.agentdepot.data.model

data class WalletResponse(
    val solde: Int,
    val mouvements: List<Mouvement>,
    val retraits: List<RetraitWallet>,
    val depot_min: Int,
    val retrait_min: Int
)
