package com.mivilin.agentdepot.data.model

/** Etat du parrainage du compte. */
data class ParrainageVue(
    val systeme_actif: Boolean,
    val taux_pct: Double,
    val retrait_min: Int,
    val numero_verifie: Boolean,
    val code: String?,
    val code_suspendu: Boolean,
    val peut_lier: Boolean,
    val parrain: String?,                 // a qui on est lie (ou null)
    val nb_filleuls: Int,
    val gains_total: Int,
    val nb_commissions: Int,
    val solde: Int,                       // portefeuille
    val filleuls: List<FilleulItem>,
    val mouvements: List<MouvementPw>,    // gains/debits du portefeuille
    val retraits: List<RetraitPw>,        // demandes de retrait
)
