// Tient lieu du serveur de jeu de la roulette (simple) : tours de durée fixe, mises débitées du
// portefeuille, tirage au hasard d'une couleur en fin de tour, gains au multiplicateur ; portefeuille.
package stubs

import com.mivilin.agentdepot.data.model.BetRequest
import com.mivilin.agentdepot.data.model.BetResponse
import com.mivilin.agentdepot.data.model.DetailTour
import com.mivilin.agentdepot.data.model.JoueurTour
import com.mivilin.agentdepot.data.model.MiseCouleur
import com.mivilin.agentdepot.data.model.MiseResultat
import com.mivilin.agentdepot.data.model.Mouvement
import com.mivilin.agentdepot.data.model.ResultatTour
import com.mivilin.agentdepot.data.model.RouletteConfig
import com.mivilin.agentdepot.data.model.RouletteDernier
import com.mivilin.agentdepot.data.model.RouletteEtat
import com.mivilin.agentdepot.data.model.RouletteTour
import com.mivilin.agentdepot.data.model.WalletResponse

internal object Roulette {
    var duree = 30
    var active = true
    class Mise(val compteId: Int, val couleur: String, val montant: Int)
    class Tour(val id: Int, val fin: Long) { val mises = mutableListOf<Mise>(); var couleur = ""; var tireLe = 0L }
    private var tour: Tour? = null
    private val finis = ArrayDeque<Tour>()          // plus récent en tête
    private var prochain = 1

    fun reinitialiser() { tour = null; finis.clear() }

    fun cfg(): RouletteConfig = ServeurApi.config["roulette"].asJsonObject.let { o ->
        RouletteConfig(o["mise_min"].asInt, o["mise_max"].asInt, o["multiplicateur"].asInt, o["depot_min"].asInt,
            o["retrait_min"].asInt, duree, o["couleurs"].asJsonArray.map { it.asString })
    }

    /** Les mises ferment un peu avant la fin du tour. */
    private fun fermeA(t: Tour) = t.fin - (duree * 1000L / 6).coerceAtMost(5000)

    /** Le tour en cours ; un tour échu est tiré et réglé d'abord. */
    fun courant(): Tour {
        tour?.let { if (maintenant() < it.fin) return it; clore(it, null) }
        return Tour(prochain++, maintenant() + duree * 1000L).also { tour = it }
    }

    fun fermerMaintenant(couleur: String?): Int {
        val t = courant()
        clore(t, couleur)
        tour = null
        return t.id
    }

    private fun clore(t: Tour, couleur: String?) {
        val cfg = cfg()
        t.couleur = couleur ?: cfg.couleurs.random()
        t.tireLe = maintenant()
        t.mises.filter { it.couleur == t.couleur }.forEach { m ->
            ServeurApi.comptes[m.compteId]?.let { mouvement(it, "gain", m.montant * cfg.multiplicateur, "tour #${t.id}") }
        }
        finis.addFirst(t)
        while (finis.size > 50) finis.removeLast()
    }

    /** Écrit un mouvement du portefeuille roulette (montant signé) et met le solde à jour. */
    fun mouvement(c: Compte, type: String, montant: Int, ref: String?) {
        c.soldeRoulette += montant
        c.mouvements.add(0, Mouvement(type, montant, c.soldeRoulette, ref, iso()))
    }

    private fun parCouleur(m: List<Mise>) = m.groupBy { it.couleur }.map { (k, v) -> k to v.sumOf { it.montant } }
    private fun resultats(t: Tour, m: List<Mise>) =
        parCouleur(m).map { (k, v) -> MiseResultat(k, v, if (k == t.couleur) v * cfg().multiplicateur else 0) }

    fun etat(c: Compte): RouletteEtat {
        val t = courant()
        val cfg = cfg()
        val dern = finis.firstOrNull()
        val miennes = dern?.mises.orEmpty().filter { it.compteId == c.id }
        return RouletteEtat(
            iso(), active, c.soldeRoulette, cfg,
            RouletteTour(t.id, iso(t.fin), iso(fermeA(t)), cfg.multiplicateur,
                t.mises.map { it.compteId }.distinct().size, t.mises.sumOf { it.montant }),
            parCouleur(t.mises.filter { it.compteId == c.id }).map { MiseCouleur(it.first, it.second) },
            dern?.let { RouletteDernier(it.id, it.couleur, iso(it.tireLe), resultats(it, miennes)) },
            parCouleur(miennes).map { MiseCouleur(it.first, it.second) },
            finis.take(10).map { ResultatTour(it.id, it.couleur) },
        )
    }

    fun miser(c: Compte, r: BetRequest): BetResponse {
        fun non(code: String, message: String): Nothing =
            throw ErreurApi(if (code == "tour_ferme") 409 else 400, code, message, mapOf("ok" to false, "solde" to c.soldeRoulette))
        val cfg = cfg()
        if (!active) non("roulette_fermee", "La roulette est fermée pour le moment.")
        if (r.couleur !in cfg.couleurs) non("couleur_inconnue", "Couleur inconnue.")
        if (r.montant < cfg.mise_min) non("mise_trop_faible", "La mise minimum est de ${fcfa(cfg.mise_min)}.")
        if (r.montant > cfg.mise_max) non("mise_trop_forte", "La mise maximum est de ${fcfa(cfg.mise_max)}.")
        val t = courant()
        if (maintenant() >= fermeA(t)) non("tour_ferme", "Les mises sont closes pour ce tour. Attends le suivant.")
        if (c.soldeRoulette < r.montant) non("solde_insuffisant", "Solde insuffisant. Recharge ton portefeuille.")
        mouvement(c, "mise", -r.montant, "tour #${t.id}")
        t.mises += Mise(c.id, r.couleur, r.montant)
        return BetResponse(true, null, null, c.soldeRoulette)
    }

    fun detail(id: Int): DetailTour {
        val t = finis.firstOrNull { it.id == id } ?: refus("tour_introuvable", "Ce tour n'est pas terminé ou n'existe pas.", 404)
        val joueurs = t.mises.groupBy { it.compteId }.map { (cid, m) ->
            val res = resultats(t, m)
            JoueurTour(ServeurApi.comptes[cid]?.pseudo ?: "Joueur", res, m.sumOf { it.montant }, res.sumOf { it.gain ?: 0 })
        }
        return DetailTour(t.id, t.couleur, t.mises.sumOf { it.montant }, joueurs.sumOf { it.gain },
            joueurs.size, joueurs.count { it.gain > 0 }, joueurs.sortedByDescending { it.gain })
    }
}

internal fun routesRoulette() = with(ServeurApi) {
    route("GET", "roulette") { a -> Roulette.etat(a.moi()) }
    route("POST", "roulette/miser") { a -> Roulette.miser(a.moi(), a.lire(BetRequest::class.java)) }
    route("GET", "roulette/tours/{id}") { a -> a.moi(); Roulette.detail(a.entier(0)) }
    route("GET", "roulette/wallet") { a ->
        val c = a.moi()
        val cfg = Roulette.cfg()
        WalletResponse(c.soldeRoulette, c.mouvements.take(50), emptyList(), cfg.depot_min, cfg.retrait_min)
    }
}
