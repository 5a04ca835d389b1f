// Tient lieu des routes « communauté » du serveur : salons (salons.json), adhésion, clés publiques,
// relais des enveloppes chiffrées (une par destinataire, gardées jusqu'à l'accusé), signalements.
package stubs

import com.mivilin.agentdepot.data.model.AckRequest
import com.mivilin.agentdepot.data.model.CleRequest
import com.mivilin.agentdepot.data.model.EnveloppeRecue
import com.mivilin.agentdepot.data.model.EnvoiRequest
import com.mivilin.agentdepot.data.model.EnvoiResponse
import com.mivilin.agentdepot.data.model.MembreChat
import com.mivilin.agentdepot.data.model.OkEmpreinte
import com.mivilin.agentdepot.data.model.OkResponse
import com.mivilin.agentdepot.data.model.SalonItem
import com.mivilin.agentdepot.data.model.SalonsResponse
import com.mivilin.agentdepot.data.model.SignalerRequest
import java.security.MessageDigest
import java.util.Base64

/** Empreinte d'une clé publique, calculée comme l'application (8 octets de SHA-256 en 4 groupes). */
internal fun empreinte(cle: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(cle).take(8).joinToString("") { "%02x".format(it) }.chunked(4).joinToString(" ")

private fun salons() = ServeurApi.json("salons.json")["salons"].asJsonArray.map { it.asJsonObject }

internal fun routesChat() = with(ServeurApi) {
    fun salon(id: String) = salons().firstOrNull { it["id"].asString == id } ?: refus("salon_introuvable", "Ce salon n'existe pas.", 404)
    fun membres(id: String) = membresSalons.getOrPut(id) { mutableSetOf() }
    fun membre(c: Compte, id: String) { salon(id); if (c.id !in membres(id)) refus("non_membre", "Rejoins d'abord ce salon.", 403) }

    route("GET", "chat/salons") { a ->
        val c = a.moi()
        SalonsResponse(c.majeur, c.clePublique != null, salons().map { s ->
            val id = s["id"].asString
            SalonItem(id, s["nom"].asString, s["description"]?.asString, s["max_membres"].asInt, membres(id).size, c.id in membres(id))
        })
    }

    route("POST", "chat/salons/{id}/rejoindre") { a ->
        val c = a.moi()
        val s = salon(a.params[0])
        val m = membres(a.params[0])
        if (c.id !in m && m.size >= s["max_membres"].asInt) refus("salon_plein", "Ce salon est complet.", 409)
        m += c.id
        OkResponse(true)
    }

    route("GET", "chat/salons/{id}/membres") { a ->
        val c = a.moi()
        membre(c, a.params[0])
        membres(a.params[0]).mapNotNull { comptes[it] }.filter { it.clePublique != null }.map {
            MembreChat(it.id, it.pseudo, it.whatsappVerifie, it.clePublique!!, empreinte(Base64.getDecoder().decode(it.clePublique)))
        }
    }

    route("POST", "chat/cle") { a ->
        val c = a.moi()
        val cle = (a.lire(CleRequest::class.java).cle_publique as String?).orEmpty()
        val octets = try { Base64.getDecoder().decode(cle) } catch (e: IllegalArgumentException) { null }
        if (octets == null || octets.size != 32) refus("cle_invalide", "Clé de chiffrement invalide.")
        c.clePublique = cle
        OkEmpreinte(true, empreinte(octets))
    }

    route("POST", "chat/envoyer") { a ->
        val c = a.moi()
        val r = a.lire(EnvoiRequest::class.java)
        membre(c, r.salon_id)
        if (!c.majeur) refus("ecriture_interdite", "Tu ne peux pas écrire dans la communauté.", 403)
        if (c.clePublique == null) refus("cle_absente", "Publie d'abord ta clé de chiffrement.", 409)
        if ((r.chiffre as String?).orEmpty().length > 4000) refus("message_trop_long", "Message trop long.")
        // Une enveloppe par destinataire membre du salon : le chiffré commun, et sa clé emballée pour lui.
        val pour = r.destinataires.orEmpty().filter { it.id != c.id && it.id in membres(r.salon_id) }
        if (pour.isEmpty()) refus("aucun_destinataire", "Personne d'autre n'est dans ce salon pour le moment.")
        val id = nouvelId()
        pour.forEach { d ->
            enveloppes += Enveloppe(d.id, EnveloppeRecue(nouvelId(), r.salon_id, c.id, r.nonce, r.chiffre, d.nonce, d.cle, iso(), c.clePublique))
        }
        EnvoiResponse(true, id, pour.size)
    }

    route("GET", "chat/recevoir") { a ->
        val moi = a.moi().id
        val depuis = a.query["depuis"]?.toIntOrNull() ?: 0
        enveloppes.filter { it.pour == moi && it.e.id > depuis }.map { it.e }
    }

    route("POST", "chat/ack") { a ->
        val moi = a.moi().id
        val ids = a.lire(AckRequest::class.java).ids.orEmpty().toSet()
        enveloppes.removeAll { it.pour == moi && it.e.id in ids }
        OkResponse(true)
    }

    route("POST", "chat/signaler") { a ->
        val c = a.moi()
        val r = a.lire(SignalerRequest::class.java)
        salon(r.salon_id)
        signalements += Signalement(c.id, r)
        OkResponse(true)
    }
}
