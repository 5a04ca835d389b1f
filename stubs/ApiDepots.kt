// Tient lieu des routes « dépôts et retraits » du serveur : vérification d'ID joueur, demande de dépôt
// (code USSD Orange Money), statuts, preuve par SMS, annulation / remboursement, crédit, retraits.
package stubs

import com.mivilin.agentdepot.data.model.ActiveDepositResponse
import com.mivilin.agentdepot.data.model.CancelResponse
import com.mivilin.agentdepot.data.model.DepositItem
import com.mivilin.agentdepot.data.model.DepositRequest
import com.mivilin.agentdepot.data.model.DepositResponse
import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.data.model.MouvementPw
import com.mivilin.agentdepot.data.model.SmsRequest
import com.mivilin.agentdepot.data.model.SmsResponse
import com.mivilin.agentdepot.data.model.VerifyResponse
import com.mivilin.agentdepot.data.model.WithdrawItem
import com.mivilin.agentdepot.data.model.WithdrawRequest
import com.mivilin.agentdepot.data.model.WithdrawResponse
import kotlin.math.roundToInt

/** Statuts où le dépôt occupe encore l'agent (un seul à la fois par compte). */
internal val ACTIFS = setOf("en_attente_paiement", "a_valider_admin", "paiement_verifie", "en_cours")

/** Ce que le temps fait au dépôt : expiration de la fenêtre, crédit d'un paiement vérifié. */
internal fun avancer(d: Depot): Depot {
    if (d.statut == "en_attente_paiement" && maintenant() > d.creeMs + ServeurApi.fenetreMinutes() * 60_000L) d.statut = "expire"
    else if (d.statut == "paiement_verifie") crediter(d)
    return d
}

/** Crédite le dépôt : bookmaker (ou portefeuille roulette), premier dépôt, commission du parrain. */
internal fun crediter(d: Depot) = with(ServeurApi) {
    d.statut = "depose"
    val c = comptes.getValue(d.compteId)
    c.aDejaDepose = true
    if (d.bookmaker == "roulette") Roulette.mouvement(c, "depot", d.montant, "depot #${d.id}")
    val p = c.parrainId?.let { comptes[it] } ?: return@with
    if (p.codeSuspendu) return@with
    val gain = (d.montant * config["parrainage"].asJsonObject["taux_pct"].asDouble / 100).roundToInt()
    if (gain <= 0) return@with
    p.soldePw += gain; p.gainsPw += gain; p.nbCommissions++
    p.mouvementsPw.add(0, MouvementPw("commission", gain, p.soldePw, iso()))
}

private fun Depot.statut() = DepositStatus(
    id, statut, montant, bookmaker, bookmakerId, bookmakerNom, motif, iso(creeMs), codeUssd,
    ServeurApi.fenetreMinutes(), nomJoueur,
)

private fun mien(a: Appel): Depot = ServeurApi.depots.firstOrNull { it.id == a.entier(0) && it.compteId == a.moi().id }
    ?.let(::avancer) ?: refus("depot_introuvable", "Dépôt introuvable.", 404)

internal fun routesDepots() = with(ServeurApi) {
    route("GET", "bookmakers/{code}/verifier/{id}") { a ->
        val c = a.moi()
        val bm = bookmakers().firstOrNull { it.code == a.params[0] } ?: refus("bookmaker_inconnu", "Bookmaker inconnu.", 404)
        // 10 vérifications au plus par tranche de 10 minutes.
        val t = maintenant()
        c.verifications.removeAll { t - it > 10 * 60_000L }
        if (c.verifications.size >= 10) refus("trop_de_verifications", "Trop de vérifications. Réessaie plus tard.", 429)
        c.verifications += t
        val nom = json("joueurs.json")[bm.code]?.asJsonObject?.get(a.params[1])?.asString
        if (nom != null) c.idsVerifies["${bm.code}:${a.params[1]}"] = nom
        VerifyResponse(nom != null, nom, null)
    }

    route("POST", "depots") { a ->
        val c = a.moi()
        val r = a.lire(DepositRequest::class.java)
        if (depots.any { it.compteId == c.id && avancer(it).statut in ACTIFS })
            refus("depot_en_cours", "Tu as déjà un dépôt en cours : termine-le ou annule-le.", 409)
        val roulette = r.bookmaker == "roulette"   // recharge du portefeuille roulette : pas d'ID joueur
        val bm = if (roulette) null else bookmakers().firstOrNull { it.code == r.bookmaker }
            ?: refus("bookmaker_inconnu", "Bookmaker inconnu.", 404)
        val nomJoueur = bm?.let {
            c.idsVerifies["${it.code}:${r.bookmaker_id}"] ?: refus("id_non_verifie", "Vérifie d'abord l'ID de ton compte ${it.nom}.")
        }
        val min = bm?.min_montant ?: Roulette.cfg().depot_min
        if (r.montant < min) refus("montant_trop_faible", "Le montant minimum est de ${fcfa(min)}.")
        // Transfert Orange Money vers le numéro de l'agent, du montant exact.
        val code = "*144*2*1*${config["agent_numero"].asString}*${r.montant}#"
        val d = Depot(nouvelId(), c.id, r.bookmaker, if (roulette) null else r.bookmaker_id,
            bm?.nom ?: "Portefeuille roulette", nomJoueur, r.montant, code, maintenant())
        depots += d
        DepositResponse(true, d.id, d.montant, d.codeUssd, d.bookmakerNom, fenetreMinutes(), null, null)
    }

    route("GET", "depots") { a ->
        val moi = a.moi().id
        depots.filter { it.compteId == moi }.map(::avancer).reversed()
            .map { DepositItem(it.id, it.statut, it.montant, it.bookmaker, it.bookmakerId, iso(it.creeMs)) }
    }

    route("GET", "depots/actif") { a ->
        val moi = a.moi().id
        ActiveDepositResponse(depots.firstOrNull { it.compteId == moi && avancer(it).statut in ACTIFS }?.statut())
    }

    route("GET", "depots/{id}") { a -> mien(a).statut() }

    route("POST", "depots/{id}/sms") { a ->
        val d = mien(a)
        val r = a.lire(SmsRequest::class.java)
        if (d.statut != "en_attente_paiement") refus("depot_non_en_attente", "Ce dépôt n'attend plus de paiement.", 409)
        val texte = (r.texte as String?).orEmpty()
        val montants = Regex("\\d{1,3}(?:[ \u00a0\u202f.]\\d{3})+|\\d+").findAll(texte).map { it.value.filter(Char::isDigit).toLong() }
        val transId = Regex("trans\\s*id\\s*:?\\s*([A-Za-z0-9.]+)", RegexOption.IGNORE_CASE).find(texte)?.groupValues?.get(1)?.trimEnd('.')
        val motif = when {
            !texte.contains("trans id", ignoreCase = true) -> "Ce message n'est pas une confirmation Orange Money (pas de Trans ID)."
            d.montant.toLong() !in montants -> "Le montant du message ne correspond pas : ${fcfa(d.montant)} attendus."
            transId != null && transId in transIdsUtilises -> "Ce message a déjà servi pour un autre dépôt."
            else -> null
        }
        if (motif != null) return@route SmsResponse(false, d.statut, motif, motif)
        transId?.let { transIdsUtilises += it }
        d.transId = transId
        d.statut = if (validationManuelle) "a_valider_admin" else "paiement_verifie"
        SmsResponse(true, d.statut, null, "Paiement détecté.")
    }

    route("POST", "depots/{id}/annuler") { a ->
        val d = mien(a)
        val motif = a.corps.takeIf { it.isNotBlank() }?.let { a.lire(Map::class.java)["motif"] as? String }
        when {
            d.statut == "en_attente_paiement" -> { d.statut = "annule"; d.motif = motif }
            // Paiement reçu, pas encore crédité : le client déclare avoir déjà cédé, le dépôt est refusé.
            d.statut == "a_valider_admin" && motif != null -> { d.statut = "rejete"; d.motif = motif }
            // L'application lit la raison du refus dans « detail ».
            else -> "Ce dépôt ne peut plus être annulé.".let { throw ErreurApi(409, "annulation_impossible", it, mapOf("detail" to it)) }
        }
        CancelResponse(true, d.statut)
    }

    route("POST", "retraits") { a ->
        val c = a.moi()
        val r = a.lire(WithdrawRequest::class.java)
        if (!c.aDejaDepose) refus("depot_requis", "Le retrait s'ouvre après ton premier dépôt crédité.", 403)
        val bm = bookmakers().firstOrNull { it.code == r.bookmaker } ?: refus("bookmaker_inconnu", "Bookmaker inconnu.", 404)
        if ((r.bookmaker_id as String?).orEmpty().length < 4) refus("id_invalide", "Identifiant du compte invalide.")
        if (!Regex("[A-Za-z0-9]{3,}").matches((r.code_retrait as String?).orEmpty())) refus("code_retrait_invalide", "Code de retrait invalide.")
        if (r.montant <= 0) refus("montant_invalide", "Montant invalide.")
        if ((r.numero_om_reception as String?).orEmpty().filter(Char::isDigit).length < 8) refus("numero_invalide", "Numéro Orange Money invalide.")
        val w = WithdrawItem(nouvelId(), bm.code, r.bookmaker_id, r.montant.toDouble(), "en_attente", iso())
        retraits.getOrPut(c.id) { mutableListOf() }.add(0, w)
        WithdrawResponse(true, w.id, null, "Demande de retrait envoyée à l'agent.")
    }

    route("GET", "retraits") { a -> retraits[a.moi().id].orEmpty() }
}
