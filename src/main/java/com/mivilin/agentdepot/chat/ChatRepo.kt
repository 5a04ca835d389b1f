/*
 * Sets up this phone's key pair, encrypts each outgoing message once and wraps its key separately
 * for every other member of a room, then decrypts, stores and acknowledges incoming envelopes.
 * preparer should run first because it sets moi, which envoyer uses to skip the sender and to tag
 * the local copy. membres and recevoir both memorise a sender's key fingerprint on first sight and
 * flag later mismatches in changees. envoyer reads changees to withhold those recipients, recevoir
 * holds back their messages, and accepter clears a flag by storing the new fingerprint.
 */
package com.mivilin.agentdepot.chat

import android.content.Context
import android.util.Base64

import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.AckRequest
import com.mivilin.agentdepot.data.model.CleRequest
import com.mivilin.agentdepot.data.model.DestinataireReq
import com.mivilin.agentdepot.data.model.EnveloppeRecue
import com.mivilin.agentdepot.data.model.EnvoiRequest
import com.mivilin.agentdepot.data.model.MembreChat

// Logique du chat : prépare ta clé, chiffre pour chaque membre, envoie, déchiffre.
// Tout passe par le serveur, mais seul le chiffrement le rend lisible pour les bons membres.
class ChatRepo(ctx: Context) {
    val store = ChatStore(ctx)

    /**
     * Stays 0 until preparer reaches the server, so envoyer run earlier excludes no real member.
     */
    var moi = 0

    // Uniquement des infos d'interface (jamais de secret).
    private val cacheMembres = mutableMapOf<String, Pair<Long, List<MembreChat>>>()
    // Membres dont la clé a CHANGÉ depuis qu'on l'a vue pour la 1re fois.
    val changees = mutableSetOf<Int>()
    /**
     * Rewritten by every envoyer call that gets past the key and length checks, and null when
     * nobody was withheld.
     */
    var avertissement: String? = null

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun deb64(s: String) = Base64.decode(s, Base64.DEFAULT)

    // Génère (une fois), stocke, publie ta clé.
    suspend fun preparer(): String? {
        // A network failure and an empty body both end in the same connection error.
        val me = try { RetrofitClient.api.me().body() } catch (e: Exception) { null }
            ?: return "Connexion impossible."
        moi = me.id
        val cles = try {
            // A pair is generated only when the store has none, so the published key stays stable
            // across calls. Any exception while reading or saving is reported as an unavailable
            // vault.
            store.cles() ?: ChatCrypto.nouvellesCles().also { store.sauverCles(it) }
        } catch (e: Exception) {
            return "Le coffre sécurisé de ce téléphone est indisponible."
        }
        return try {
            val r = RetrofitClient.api.chatCle(CleRequest(b64(cles.publique)))
            if (r.isSuccessful) null else (erreurApi(r)?.message ?: "Impossible d'enregistrer ta clé de chiffrement.")
        } catch (e: Exception) {
            "Connexion impossible."
        }
    }

    suspend fun membres(salon: String, force: Boolean = false): List<MembreChat> {
        val cached = cacheMembres[salon]
        // Example: a list fetched at t=1 000 ms is reused for a call at t=50 000. At t=61 000 it
        // is fetched again, and force skips the cache entirely.
        if (!force && cached != null && System.currentTimeMillis() - cached.first < 60_000) {
            return cached.second
        }
        val liste = try { RetrofitClient.api.chatMembres(salon).body() } catch (e: Exception) { null }
            ?: return cached?.second ?: emptyList()
        cacheMembres[salon] = System.currentTimeMillis() to liste

        // Empreintes : on mémorise à la premiere fois, on signale tout changement.
        for (m in liste) {
            // A key that cannot be decoded is neither memorised nor flagged.
            val empreinte = try { ChatCrypto.empreinte(deb64(m.cle_publique)) } catch (e: Exception) { continue }
            val connue = store.empreinteConnue(m.id)
            if (connue == null) {
                store.memoriserEmpreinte(m.id, empreinte)
            } else if (connue != empreinte) {
                changees.add(m.id)
            } else {
                changees.remove(m.id)
            }
        }
        return liste
    }

    /**
     * Reads only the cache and never triggers a fetch.
     */
    fun pseudo(salon: String, id: Int): String =
        cacheMembres[salon]?.second?.firstOrNull { it.id == id }?.pseudo ?: "Membre n°$id"

    // Chiffre et envoie. Renvoie un message d'erreur local, ou null si parti.
    suspend fun envoyer(salon: String, json: String): String? {
        val cles = store.cles() ?: return "Clé de chiffrement introuvable."
        val clair = json.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, so 700 two-byte characters (1 400 bytes) are rejected.
        if (clair.size > 1300) return "Message trop long."
        // Forced refresh so the fingerprint checks are current before recipients are chosen.
        val membres = membres(salon, force = true)
        val cibles = membres.filter { it.id != moi }
        val bloquees = cibles.filter { it.id in changees }
        val ciblesOk = cibles.filter { it.id !in changees }
        avertissement = bloquees.takeIf { it.isNotEmpty() }
            ?.let { "Non envoyé à : " + it.joinToString(", ") { m -> m.pseudo } + " (clé modifiée : vérifie-la avec 🔑)" }
        // When every other member is withheld, both the warning and this error are set.
        if (ciblesOk.isEmpty()) return "Personne d'autre n'est dans ce salon pour le moment."

        return try {
            // The body is encrypted once under a fresh key. That key is then wrapped for each
            // recipient with their public key and our secret key, giving one nonce and wrapped key
            // per member.
            val msg = ChatCrypto.chiffrerMessage(clair)
            val dest = ciblesOk.map { m ->
                val (nonceCle, cleChiff) = ChatCrypto.emballerCle(msg.cle, deb64(m.cle_publique), cles.secrete)
                DestinataireReq(m.id, b64(nonceCle), b64(cleChiff))
            }
            val r = RetrofitClient.api.chatEnvoyer(EnvoiRequest(salon, b64(msg.nonce), b64(msg.chiffre), dest))
            if (!r.isSuccessful) {
                erreurApi(r)?.message ?: "Envoi refusé."
            } else {
                // Garder une copie sur ce téléphone (pour relire l'historique).
                store.ajouter(salon, moi, null, System.currentTimeMillis(), true, json)
                null
            }
        } catch (e: Exception) {
            "Envoi impossible. Vérifie ta connexion."
        }
    }

    // Récupère, déchiffre, stocke, fait un accusé. Renvoie le nombre de nouveaux messages.
    suspend fun recevoir(): Int {
        val cles = store.cles() ?: return 0
        val recus = try { RetrofitClient.api.chatRecevoir(0).body() } catch (e: Exception) { null } ?: return 0
        if (recus.isEmpty()) return 0
        var ajoutes = 0
        // Messages dont la clé d'expéditeur ne correspond pas à l'empreinte mémorisée :
        // non déchiffrés et non acquittés, en attente de vérification.
        val retenus = mutableSetOf<EnveloppeRecue>()
        for (e in recus) {
            // Envelopes without a sender key or with an undecodable one are not stored, yet are
            // absent from retenus, so they are acknowledged below.
            val expKey = e.expediteur_cle ?: continue
            val empreinte = try { ChatCrypto.empreinte(deb64(expKey)) } catch (ex: Exception) { continue }
            val connue = store.empreinteConnue(e.expediteur_id)
            if (connue == null) {
                store.memoriserEmpreinte(e.expediteur_id, empreinte)
            } else if (connue != empreinte) {
                changees.add(e.expediteur_id)
                retenus.add(e)
                continue
            }
            val texte = try {
                ChatCrypto.ouvrir(
                    deb64(e.chiffre), deb64(e.nonce), deb64(e.cle),
                    deb64(e.nonce_cle), deb64(expKey), cles.secrete,
                )
            } catch (ex: Exception) { null }
            if (texte != null) {
                store.ajouter(e.salon_id, e.expediteur_id, e.id, System.currentTimeMillis(), false,
                    String(texte, Charsets.UTF_8))
                ajoutes++
            }
        }
        // Only held envelopes are left unacknowledged.
        val aAcquitter = recus.filter { it !in retenus }.map { it.id }
        if (aAcquitter.isNotEmpty()) {
            // An acknowledgement failure is ignored and does not change the returned count.
            try { RetrofitClient.api.chatAck(AckRequest(aAcquitter)) } catch (_: Exception) {}
        }
        return ajoutes
    }

    fun membresEnCache(salon: String): List<MembreChat> = cacheMembres[salon]?.second ?: emptyList()

    /**
     * Returns "?" when the key cannot be decoded.
     */
    fun empreinteDe(m: MembreChat): String = try {
        ChatCrypto.empreinte(deb64(m.cle_publique))
    } catch (e: Exception) { "?" }

    fun monEmpreinte(): String? = try {
        store.cles()?.let { ChatCrypto.empreinte(it.publique) }
    } catch (e: Exception) { null }

    fun accepter(salon: String, id: Int) {
        // Does nothing when the member is not in the cached list for that room.
        val m = membresEnCache(salon).firstOrNull { it.id == id } ?: return
        store.memoriserEmpreinte(id, empreinteDe(m))
        changees.remove(id)
    }
}
