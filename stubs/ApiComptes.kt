// Tient lieu des routes « compte » du serveur : inscription, connexion, profil, âge, WhatsApp,
// version publiée de l'application, configuration ; et des fichiers qu'elles désignent (logos, mise à jour).
package stubs

import com.mivilin.agentdepot.data.model.AideConfig
import com.mivilin.agentdepot.data.model.AppVersion
import com.mivilin.agentdepot.data.model.AuthResponse
import com.mivilin.agentdepot.data.model.BookmakerInfo
import com.mivilin.agentdepot.data.model.ConfigResponse
import com.mivilin.agentdepot.data.model.LoginRequest
import com.mivilin.agentdepot.data.model.MajeurRequest
import com.mivilin.agentdepot.data.model.MeResponse
import com.mivilin.agentdepot.data.model.OkResponse
import com.mivilin.agentdepot.data.model.RegisterRequest
import com.mivilin.agentdepot.data.model.WaStatut
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** Crée un compte (sans passer par l'écran) ; pour préparer un test. */
fun ServeurApi.creerCompte(telephone: String, motDePasse: String = "secret1", majeur: Boolean = true): Compte =
    synchronized(this) { Compte(nouvelId(), telephone, motDePasse, majeur, maintenant()).also { comptes[it.id] = it } }

/** Ouvre une session pour ce compte ; renvoie son jeton. */
fun ServeurApi.ouvrirSession(c: Compte): String =
    synchronized(this) { UUID.randomUUID().toString().also { sessions[it] = c.id } }

private fun telephone(brut: String?): String {
    val t = brut.orEmpty().filter { !it.isWhitespace() }
    if (!Regex("\\+?\\d{8,15}").matches(t)) refus("telephone_invalide", "Numéro de téléphone invalide.")
    return t
}

internal fun bookmakers(): List<BookmakerInfo> = ServeurApi.config["bookmakers"].asJsonArray.map {
    val o = it.asJsonObject
    BookmakerInfo(o["code"].asString, o["nom"].asString, o["min_montant"].asInt, o["logo"]?.takeIf { l -> !l.isJsonNull }?.asString)
}

internal fun routesComptes() = with(ServeurApi) {
    route("POST", "auth/register", protegee = false) { a ->
        val r = a.lire(RegisterRequest::class.java)
        val tel = telephone(r.telephone)
        val mdp = (r.mot_de_passe as String?).orEmpty()
        if (mdp.length < 6) refus("mot_de_passe_trop_court", "Le mot de passe doit faire au moins 6 caractères.")
        if (!r.majeur) refus("majeur_requis", "Tu dois déclarer avoir 18 ans ou plus.")
        if (compte(tel) != null) refus("compte_deja_existant", "Ce numéro a déjà un compte.", 409)
        val c = creerCompte(tel, mdp, true)
        // Un code de parrain connu lie le nouveau compte ; un code inconnu est ignoré.
        r.code_parrain?.trim()?.takeIf { it.isNotEmpty() }?.let { code ->
            comptes.values.firstOrNull { it.codeParrain.equals(code, ignoreCase = true) && !it.codeSuspendu }
        }?.let { c.parrainId = it.id }
        AuthResponse(true, c.id, ouvrirSession(c), false, null)
    }

    route("POST", "auth/login", protegee = false) { a ->
        val r = a.lire(LoginRequest::class.java)
        val c = compte(telephone(r.telephone)) ?: refus("compte_introuvable", "Aucun compte avec ce numéro.", 404)
        if (c.bloqueJusque > maintenant()) refus("trop_de_tentatives", "Trop de tentatives. Réessaie dans quelques minutes.", 429)
        if (c.motDePasse != r.mot_de_passe) {
            // 5 échecs de suite bloquent le compte 5 minutes.
            if (++c.echecs >= 5) { c.echecs = 0; c.bloqueJusque = maintenant() + 5 * 60_000L }
            refus("mot_de_passe_incorrect", "Mot de passe incorrect.", 403)
        }
        c.echecs = 0
        AuthResponse(true, c.id, ouvrirSession(c), c.aDejaDepose, null)
    }

    route("GET", "me") { a ->
        val c = a.moi()
        MeResponse(c.id, c.telephone, c.aDejaDepose, c.majeur, c.whatsappVerifie)
    }

    route("POST", "me/majeur") { a ->
        a.moi().majeur = a.lire(MajeurRequest::class.java).confirme
        OkResponse(true)
    }

    route("GET", "me/whatsapp") { a ->
        val c = a.moi()
        val bot = config["whatsapp_bot"].asString
        WaStatut(c.whatsappVerifie, bot, c.codeWa,
            "https://wa.me/$bot?text=" + URLEncoder.encode("VERIFIER ${c.codeWa}", "UTF-8").replace("+", "%20"))
    }

    route("GET", "app/version", protegee = false) {
        val v = version
        AppVersion(v.code, v.nom, "$racine/telechargements/goal-express-${v.code}.apk", v.notes, v.minCode, v.sha256)
    }

    route("GET", "/telechargements/{f}", protegee = false) { a ->
        if (a.params[0] != "goal-express-${version.code}.apk") refus("introuvable", "Fichier introuvable.", 404)
        Octets(version.fichier, "application/vnd.android.package-archive")
    }

    route("GET", "config", protegee = false) {
        val aide = config["aide"].asJsonObject
        ConfigResponse(
            bookmakers(),
            config["bannieres"].asJsonArray.map { it.asString },
            fenetreMinutes(),
            AideConfig(aide["ussd_solde"].asString, aide["numero_operateur"].asString, aide["whatsapp_agent"].asString),
        )
    }

    // Logos des bookmakers : une vignette unie à la couleur de la marque (config.json, "couleur").
    route("GET", "/media/logos/{f}", protegee = false) { a ->
        val b = config["bookmakers"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["logo"]?.takeIf { l -> !l.isJsonNull }?.asString == "/media/logos/${a.params[0]}" }
            ?: refus("introuvable", "Image introuvable.", 404)
        Octets(pngUni(96, 96, b["couleur"].asString.removePrefix("#").toInt(16)), "image/png")
    }
}

/** Une image PNG unie (RVB) de [l] x [h] pixels. */
internal fun pngUni(l: Int, h: Int, rvb: Int): ByteArray {
    fun bloc(type: String, d: ByteArray): ByteArray {
        val crc = CRC32().apply { update(type.toByteArray()); update(d) }
        return ByteBuffer.allocate(12 + d.size).putInt(d.size).put(type.toByteArray()).put(d).putInt(crc.value.toInt()).array()
    }
    val entete = ByteBuffer.allocate(13).putInt(l).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
    val ligne = ByteArray(1 + 3 * l) { i -> if (i == 0) 0 else (rvb shr (16 - 8 * ((i - 1) % 3))).toByte() }
    val z = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(h) { d.write(ligne) } } }.toByteArray()
    return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + bloc("IHDR", entete) + bloc("IDAT", z) + bloc("IEND", ByteArray(0))
}
