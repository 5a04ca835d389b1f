// Tient lieu des routes « contenus » du serveur, tirées de petits fichiers (stubs/donnees/) : matchs,
// analyses et coupons IA, coupons de l'agent, TV, documents LONAB (PDF) ; et de l'assistant (réponses simples).
package stubs

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.mivilin.agentdepot.data.model.AssistantRequest
import com.mivilin.agentdepot.data.model.AssistantResponse
import com.mivilin.agentdepot.data.model.AvisIa
import com.mivilin.agentdepot.data.model.BilanIa
import com.mivilin.agentdepot.data.model.ConsensusIa
import com.mivilin.agentdepot.data.model.Coupon
import com.mivilin.agentdepot.data.model.CouponIa
import com.mivilin.agentdepot.data.model.CouponSel
import com.mivilin.agentdepot.data.model.IaCouponsResponse
import com.mivilin.agentdepot.data.model.IaMatchResponse
import com.mivilin.agentdepot.data.model.LonabAujourdhui
import com.mivilin.agentdepot.data.model.LonabCategorie
import com.mivilin.agentdepot.data.model.LonabDoc
import com.mivilin.agentdepot.data.model.MatchIa
import com.mivilin.agentdepot.data.model.MatchItem
import com.mivilin.agentdepot.data.model.MatchResume
import com.mivilin.agentdepot.data.model.MatchsAccueil
import com.mivilin.agentdepot.data.model.OkResponse
import com.mivilin.agentdepot.data.model.TvAccueil
import com.mivilin.agentdepot.data.model.TvChaine
import com.mivilin.agentdepot.data.model.TvChaines
import com.mivilin.agentdepot.data.model.TvFlux
import com.mivilin.agentdepot.data.model.TvLectureRequest
import com.mivilin.agentdepot.data.model.TvMatchChaine
import com.mivilin.agentdepot.data.model.TvPays
import com.mivilin.agentdepot.data.model.TvProgrammeItem
import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneOffset

private val g get() = ServeurApi.gson
private fun <T> JsonObject.en(c: Class<T>): T = g.fromJson(this, c)
private fun jour(decalage: Int = 0) = LocalDate.now(ZoneOffset.UTC).plusDays(decalage.toLong()).toString()
private fun sansAccents(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

/** Octets servis pour les PDF LONAB (null : lonab.pdf) ; un test peut y mettre autre chose. */
@Volatile var pdfLonab: ByteArray? = null

// --- Matchs (matchs.json : "debut_min" = début en minutes depuis maintenant) ---

private fun matchs(): List<MatchItem> = ServeurApi.json("matchs.json")["matchs"].asJsonArray.map { e ->
    val o = e.asJsonObject.deepCopy()
    o.addProperty("debut", iso(maintenant() + o["debut_min"].asLong * 60_000))
    o.remove("debut_min")
    val ia = ServeurApi.json("matchs.json")["ia"].asJsonObject[o["id"].asString]?.asJsonObject?.get("consensus")?.asJsonObject
    ia?.let { c -> o.add("ia", g.toJsonTree(c.en(ConsensusIa::class.java).let { MatchIa(it.pick, it.confiance, it.proba, it.nb_sources, it.accord, it.resume) })) }
    o.en(MatchItem::class.java)
}

private fun MatchItem.resume() = MatchResume(id, ligue, domicile, exterieur, debut, statut, cote_1, cote_n, cote_2)

internal fun routesContenus() = with(ServeurApi) {
    route("GET", "matchs/accueil") { a ->
        a.moi()
        val m = matchs()
        val aVenir = m.filter { it.statut == "a_venir" }
        MatchsAccueil(
            m.filter { it.statut == "en_cours" },
            m.filter { (it.priorite ?: 0) >= 2 && it.statut != "termine" }.sortedByDescending { it.priorite },
            aVenir.filter { it.debut!!.startsWith(jour()) },
            aVenir.filter { it.debut!!.startsWith(jour(1)) },
        )
    }

    route("GET", "ia/matchs/{id}") { a ->
        a.moi()
        val m = matchs().firstOrNull { it.id == a.params[0] } ?: refus("match_introuvable", "Match introuvable.", 404)
        val ia = json("matchs.json")["ia"].asJsonObject[m.id]?.asJsonObject
        IaMatchResponse(m.resume(),
            ia?.get("avis")?.asJsonArray?.map { it.asJsonObject.en(AvisIa::class.java) } ?: emptyList(),
            ia?.get("consensus")?.asJsonObject?.en(ConsensusIa::class.java))
    }

    // Coupons IA (ia_coupons.json : "jour" = décalage en jours, sélections complétées par leur match).
    route("GET", "ia/coupons") { a ->
        a.moi()
        val d = json("ia_coupons.json")
        val parId = matchs().associateBy { it.id }
        val coupons = d["coupons"].asJsonArray.map { e ->
            val o = e.asJsonObject.deepCopy()
            val j = jour(o["jour"].asInt)
            o.addProperty("jour", j)
            o.addProperty("cree_le", "${j}T07:00:00.000Z")
            o.addProperty("genere_par_ia", true)
            o["selections"].asJsonArray.forEach { s ->
                val so = s.asJsonObject
                parId[so["match_id"].asString]?.let { mt ->
                    so.addProperty("domicile", mt.domicile); so.addProperty("exterieur", mt.exterieur)
                    so.addProperty("ligue", mt.ligue); so.addProperty("debut", mt.debut)
                }
            }
            o.en(CouponIa::class.java)
        }
        IaCouponsResponse(coupons.groupBy { it.jour }.toSortedMap(reverseOrder()),
            d["bilan"].asJsonObject.en(BilanIa::class.java), d["avertissement"].asString)
    }

    // Coupons de l'agent (coupons.json : "heures" = publication en heures depuis maintenant).
    route("GET", "coupons") { a ->
        a.moi()
        val cat = a.query["categorie"]?.takeIf { it.isNotBlank() }
        json("coupons.json")["coupons"].asJsonArray.map { it.asJsonObject }
            .filter { cat == null || it["categorie"].asString == cat }
            .sortedByDescending { it["heures"].asDouble }
            .map { o ->
                Coupon(o["id"].asInt, o["titre"].asString, o["categorie"].asString,
                    g.fromJson<Map<String, Any>>(o["contenu"], object : TypeToken<Map<String, Any>>() {}.type),
                    iso(maintenant() + (o["heures"].asDouble * 3_600_000).toLong()))
            }
    }

    // --- TV (tv.json) ---
    route("GET", "tv/accueil") { a ->
        a.moi()
        val ch = chaines()
        val parId = matchs().associateBy { it.id }
        TvAccueil(
            json("tv.json")["programme"].asJsonArray.map { it.asJsonObject }.mapNotNull { p ->
                val m = parId[p["match"].asString] ?: return@mapNotNull null
                TvProgrammeItem(m.id, m.ligue, m.domicile, m.exterieur, m.debut, m.statut, m.minute,
                    p["chaines"].asJsonArray.mapNotNull { id -> ch.firstOrNull { it.first.id == id.asInt }?.first }
                        .map { TvMatchChaine(it.id, it.nom, it.logo) })
            },
            ch.map { it.first }.filter { it.sport == 1 },
        )
    }

    route("GET", "tv/pays") { a ->
        a.moi()
        chaines().groupBy { it.second.pays }.map { (p, l) -> TvPays(p, l.size, l.count { it.first.sport == 1 }) }
            .sortedByDescending { it.n }
    }

    route("GET", "tv/chaines") { a ->
        a.moi()
        val q = a.query["q"]?.takeIf { it.isNotBlank() }?.let(::sansAccents)
        val liste = chaines().filter { (c, x) ->
            (a.query["cat"] != "sport" || c.sport == 1) &&
                (q == null || q in sansAccents(c.nom)) &&
                (a.query["pays"] == null || a.query["pays"] == x.pays)
        }.map { it.first }
        val offset = a.query["offset"]?.toIntOrNull() ?: 0
        TvChaines(liste.size, liste.drop(offset).take(a.query["limit"]?.toIntOrNull() ?: 60))
    }

    route("GET", "tv/chaines/{id}/flux") { a ->
        a.moi()
        val (c, x) = chaines().firstOrNull { it.first.id == a.entier(0) } ?: refus("chaine_introuvable", "Cette chaîne n'est plus disponible.", 404)
        TvFlux(c.id, c.nom, x.url)
    }

    route("POST", "tv/lecture") { a ->
        lecturesTv += LectureTv(a.moi().id, a.lire(TvLectureRequest::class.java))
        OkResponse(true)
    }

    // --- LONAB (lonab.json ; chaque document est le PDF d'une page lonab.pdf) ---
    route("GET", "lonab") { a ->
        a.moi()
        val d = json("lonab.json")
        val taille = fichier("lonab.pdf").length().toInt()
        val docs = d["documents"].asJsonArray.map { it.asJsonObject }
        LonabAujourdhui(jour(), d["categories"].asJsonObject.entrySet().associate { (cat, lib) ->
            val l = docs.filter { it["categorie"].asString == cat }
                .map { it["jour"].asInt to LonabDoc(it["id"].asInt, cat, jour(it["jour"].asInt), it["titre"].asString, taille) }
            cat to LonabCategorie(lib.asString, l.filter { it.first == 0 }.map { it.second },
                l.filter { it.first > 0 }.map { it.second }, l.filter { it.first < 0 }.sortedByDescending { it.first }.map { it.second })
        })
    }

    route("GET", "lonab/{id}/pdf") { a ->
        a.moi()
        if (json("lonab.json")["documents"].asJsonArray.none { it.asJsonObject["id"].asInt == a.entier(0) })
            refus("document_introuvable", "Document introuvable.", 404)
        Octets(pdfLonab ?: fichier("lonab.pdf").readBytes(), "application/pdf")
    }

    // --- Assistant : répond d'après les mots de la question et l'état du compte ---
    route("POST", "assistant") { a ->
        val c = a.moi()
        val t = sansAccents((a.lire(AssistantRequest::class.java).texte as String?).orEmpty())
        val dernier = depots.lastOrNull { it.compteId == c.id }?.let(::avancer)
        when {
            "solde" in t -> AssistantResponse("solde",
                "Ton portefeuille roulette contient ${fcfa(c.soldeRoulette)} et ton portefeuille parrainage ${fcfa(c.soldePw)}.")
            "annul" in t -> AssistantResponse("annulation",
                if (dernier?.statut == "en_attente_paiement") "Ton dépôt de ${fcfa(dernier.montant)} attend ton paiement. Pour l'annuler, ouvre l'onglet Dépôt et touche « Annuler ce dépôt »."
                else "Tu n'as aucun dépôt en attente de paiement à annuler.")
            "statut" in t || "depot" in t -> AssistantResponse("statut_depot",
                dernier?.let { "Ton dernier dépôt de ${fcfa(it.montant)} (${it.bookmakerNom}) est : ${libelleStatut(it.statut)}." }
                    ?: "Tu n'as encore fait aucun dépôt.")
            "retrait" in t || "retir" in t -> AssistantResponse("retrait",
                if (c.aDejaDepose) "Pour retirer, ouvre Plus puis Retrait : choisis ton bookmaker, ton identifiant, ton code de retrait et le montant."
                else "Le retrait s'ouvre après ton premier dépôt crédité.")
            else -> AssistantResponse("inconnue", "Je n'ai pas compris ta question. Reformule-la, ou écris à l'agent sur WhatsApp depuis l'onglet Aide.")
        }
    }
}

private fun libelleStatut(s: String) = when (s) {
    "en_attente_paiement" -> "en attente de ton paiement"
    "paiement_verifie", "en_cours" -> "paiement reçu, crédit en cours"
    "a_valider_admin" -> "paiement reçu, en cours de validation"
    "depose" -> "effectué"
    "rejete" -> "refusé"
    "expire" -> "expiré"
    "annule" -> "annulé"
    else -> s
}

/** Extra d'une chaîne, hors modèle de l'application. */
private class InfoChaine(val pays: String, val url: String)

/** Chaînes de tv.json, plus une série générée ("generees") pour avoir plusieurs pages. */
private fun chaines(): List<Pair<TvChaine, InfoChaine>> {
    val d = ServeurApi.json("tv.json")
    val fixes = d["chaines"].asJsonArray.map { it.asJsonObject }.map { o ->
        o.en(TvChaine::class.java) to InfoChaine(o["pays"].asString, o["url"].asString)
    }
    val s = d["generees"].asJsonObject
    val generees = (1..s["nombre"].asInt).map { i ->
        TvChaine(1000 + i, s["nom"].asString.format(i), s["groupe"].asString, null, 0, 1, null) to
            InfoChaine(s["pays"].asString, s["url"].asString.format(i))
    }
    return fixes + generees
}
