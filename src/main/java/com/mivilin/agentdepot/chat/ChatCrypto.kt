package com.mivilin.agentdepot.chat

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import java.security.MessageDigest

/**
 * Cryptographie du salon de communauté (de bout en bout), avec **libsodium** via
 * lazysodium (NaCl/X25519).
 *
 * Schéma hybride :
 *  - Chaque utilisateur a une paire X25519 (crypto_box).
 *  - Chaque message porte une clé symétrique ALÉATOIRE k (XSalsa20-Poly1305).
 *      contenu  = secretbox(message, nonce_m, k)
 *      paquet_B = crypto_box(k, nonce_K, clé_pub(B))   ← cloisonnement par membre
 */
object ChatCrypto {

    /**
     * Lazy so the native library is loaded only on the first cryptographic call.
     */
    private val sodium by lazy { LazySodiumAndroid(SodiumAndroid()) }

    class Cles(val publique: ByteArray, val secrete: ByteArray)
    /**
     * cle is the random per-message key k. It must be wrapped for each member with emballerCle, or
     * nobody can open the content.
     */
    class Message(val nonce: ByteArray, val chiffre: ByteArray, val cle: ByteArray)

    /** Nouvelle paire de clés X25519 pour ce téléphone. */
    fun nouvellesCles(): Cles {
        val pub = ByteArray(32)
        val sec = ByteArray(32)
        /**
         * check throws IllegalStateException if libsodium reports a failure.
         */
        check(sodium.cryptoBoxKeypair(pub, sec)) { "génération de clés impossible" }
        return Cles(pub, sec)
    }

    /** n octets aléatoires. */
    fun aleatoire(n: Int): ByteArray = sodium.randomBytesBuf(n)

    /** Empreinte lisible d'une clé publique : 8 premiers octets du SHA-256, en hexa par groupes de 4. */
    fun empreinte(pub: ByteArray): String {
        // 8 bytes give 16 hex digits in four groups, for example "1a2b 3c4d 5e6f 7a8b".
        val h = MessageDigest.getInstance("SHA-256").digest(pub).take(8)
        return h.joinToString("") { "%02x".format(it) }.chunked(4).joinToString(" ")
    }

    /** Chiffre le JSON du message. */
    fun chiffrerMessage(clair: ByteArray): Message {
        val k = aleatoire(32)
        val noncem = aleatoire(24)
        // The output is the plaintext plus the 16-byte Poly1305 tag. For example, 100 bytes of
        // JSON give 116 bytes.
        val contenu = ByteArray(clair.size + 16)
        check(sodium.cryptoSecretBoxEasy(contenu, clair, clair.size.toLong(), noncem, k)) {
            "chiffrement impossible"
        }
        return Message(noncem, contenu, k)
    }

    /** Paquet de la clé k pour UN membre (scellé à sa clé publique). */
    fun emballerCle(k: ByteArray, clePubliqueMembre: ByteArray, secrete: ByteArray): Pair<ByteArray, ByteArray> {
        // Every packet gets a fresh random nonce, so the same sender and recipient pair never
        // reuses one.
        val noncek = aleatoire(24)
        // A 32-byte k gives a 48-byte packet.
        val paquet = ByteArray(k.size + 16)
        check(sodium.cryptoBoxEasy(paquet, k, k.size.toLong(), noncek, clePubliqueMembre, secrete)) {
            "emballage impossible"
        }
        return noncek to paquet
    }

    /**
     * Ouvre un message reçu. `null` si le déchiffrement échoue.
     */
    fun ouvrir(
        chiffre: ByteArray,
        nonce: ByteArray,
        cleEmballee: ByteArray,
        nonceCle: ByteArray,
        cleExpediteur: ByteArray,
        secrete: ByteArray
    ): ByteArray? {
        // Anything of 16 bytes or less is rejected, including a bare tag with empty content. This
        // also keeps the output array sizes below from going negative.
        if (cleEmballee.size <= 16 || chiffre.size <= 16) return null
        val k = ByteArray(cleEmballee.size - 16)
        // cleExpediteur is the sender's public key. Opening fails unless the packet was made with
        // that sender's secret key and our public key.
        val ok = sodium.cryptoBoxOpenEasy(k, cleEmballee, cleEmballee.size.toLong(), nonceCle, cleExpediteur, secrete)
        if (!ok) return null
        val clair = ByteArray(chiffre.size - 16)
        val ouvert = sodium.cryptoSecretBoxOpenEasy(clair, chiffre, chiffre.size.toLong(), nonce, k)
        return if (ouvert) clair else null
    }
}
