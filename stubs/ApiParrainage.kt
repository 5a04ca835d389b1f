// Tient lieu des routes « parrainage » du serveur : vue du programme, activation du code, liaison à un
// parrain, portefeuille des commissions (retrait, transfert vers la roulette).
package stubs

import com.mivilin.agentdepot.data.model.ActiverResponse
import com.mivilin.agentdepot.data.model.FilleulItem
import com.mivilin.agentdepot.data.model.LierRequest
import com.mivilin.agentdepot.data.model.MontantRequest
import com.mivilin.agentdepot.data.model.MouvementPw
import com.mivilin.agentdepot.data.model.OkResponse
import com.mivilin.agentdepot.data.model.ParrainageVue
import com.mivilin.agentdepot.data.model.PwResponse
import com.mivilin.agentdepot.data.model.RetraitPw
import com.mivilin.agentdepot.data.model.RetraitPwRequest
import kotlin.math.roundToInt

private fun cfgPw() = ServeurApi.config["parrainage"].asJsonObject

internal fun routesParrainage() = with(ServeurApi) {
    route("GET", "parrainage") { a ->
        val c = a.moi()
        val taux = cfgPw()["taux_pct"].asDouble
        val filleuls = comptes.values.filter { it.parrainId == c.id }.map { f ->
            val credites = depots.filter { it.compteId == f.id && avancer(it).statut == "depose" }
            FilleulItem(f.pseudo, iso(f.creeMs), credites.size, credites.sumOf { it.montant },
                credites.sumOf { (it.montant * taux / 100).roundToInt() })
        }
        ParrainageVue(
            true, taux, cfgPw()["retrait_min"].asInt, c.whatsappVerifie, c.codeParrain, c.codeSuspendu,
            c.parrainId == null && !c.aDejaDepose, c.parrainId?.let { comptes[it]?.codeParrain },
            filleuls.size, c.gainsPw, c.nbCommissions, c.soldePw, filleuls, c.mouvementsPw, c.retraitsPw,
        )
    }

    route("POST", "parrainage/activer") { a ->
        val c = a.moi()
        c.codeParrain?.let { return@route ActiverResponse(true, it, true, null, null) }
        // 6 lettres ou chiffres, sans 0/O ni 1/I, unique.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do { code = (1..6).map { alphabet.random() }.joinToString("") } while (comptes.values.any { it.codeParrain == code })
        c.codeParrain = code
        ActiverResponse(true, code, false, null, null)
    }

    route("POST", "parrainage/lier") { a ->
        val c = a.moi()
        val code = (a.lire(LierRequest::class.java).code as String?).orEmpty().trim()
        val p = comptes.values.firstOrNull { it.codeParrain.equals(code, ignoreCase = true) && code.isNotEmpty() }
            ?: refus("code_inconnu", "Ce code de parrainage n'existe pas.", 404)
        when {
            p.id == c.id -> refus("code_personnel", "Tu ne peux pas utiliser ton propre code.")
            p.codeSuspendu -> refus("code_suspendu", "Ce code de parrainage est suspendu.")
            c.parrainId != null -> refus("deja_lie", "Ton compte est déjà lié à un parrain.", 409)
            c.aDejaDepose -> refus("trop_tard", "Le code d'un parrain se saisit avant ton premier dépôt.", 409)
        }
        c.parrainId = p.id
        OkResponse(true)
    }

    route("POST", "parrainage/retrait") { a ->
        val c = a.moi()
        val r = a.lire(RetraitPwRequest::class.java)
        val min = cfgPw()["retrait_min"].asInt
        if (r.montant < min) refus("montant_trop_faible", "Le retrait minimum est de ${fcfa(min)}.")
        if (r.montant > c.soldePw) refus("solde_insuffisant", "Solde insuffisant : tu as ${fcfa(c.soldePw)}.")
        if ((r.numero as String?).orEmpty().filter(Char::isDigit).length < 8) refus("numero_invalide", "Numéro de réception invalide.")
        if ((r.mode as String?).isNullOrBlank()) refus("mode_invalide", "Choisis le mode de réception.")
        c.soldePw -= r.montant
        c.mouvementsPw.add(0, MouvementPw("retrait", -r.montant, c.soldePw, iso()))
        val rp = RetraitPw(nouvelId(), r.montant, r.mode, "en_attente", iso())
        c.retraitsPw.add(0, rp)
        PwResponse(true, rp.id, c.soldePw, c.soldeRoulette, null, null)
    }

    route("POST", "parrainage/transfert") { a ->
        val c = a.moi()
        val m = a.lire(MontantRequest::class.java).montant
        if (m <= 0) refus("montant_invalide", "Entre un montant.")
        if (m > c.soldePw) refus("solde_insuffisant", "Solde insuffisant : tu as ${fcfa(c.soldePw)}.")
        c.soldePw -= m
        c.mouvementsPw.add(0, MouvementPw("transfert_roulette", -m, c.soldePw, iso()))
        Roulette.mouvement(c, "transfert_parrainage", m, "parrainage")
        PwResponse(true, null, c.soldePw, c.soldeRoulette, null, null)
    }
}
