// Tient lieu du serveur HTTP de l'application (l'API sous /api/) : un petit serveur local,
// état en mémoire, données fixes lues dans stubs/donnees/. Les routes sont dans Api*.kt.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.mivilin.agentdepot.data.model.EnveloppeRecue
import com.mivilin.agentdepot.data.model.Mouvement
import com.mivilin.agentdepot.data.model.MouvementPw
import com.mivilin.agentdepot.data.model.RetraitPw
import com.mivilin.agentdepot.data.model.SignalerRequest
import com.mivilin.agentdepot.data.model.TvLectureRequest
import com.mivilin.agentdepot.data.model.WithdrawItem
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

/** Réponse d'erreur : statut HTTP non 2xx, corps {"error": code, "message": texte} (+ [extra]). */
class ErreurApi(val http: Int, val code: String, message: String, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(message)

/** Réponse brute (PDF, fichier de mise à jour, image) au lieu de JSON. */
class Octets(val donnees: ByteArray, val type: String)

/** Une requête reçue : paramètres du chemin, de la requête, corps JSON, compte du jeton (null = anonyme). */
class Appel(val params: List<String>, val query: Map<String, String>, val corps: String, val compte: Compte?) {
    fun moi(): Compte = compte ?: throw ErreurApi(401, "non_autorise", "Session expirée. Reconnecte-toi.")
    fun <T> lire(c: Class<T>): T =
        (try { ServeurApi.gson.fromJson(corps, c) } catch (e: Exception) { null })
            ?: throw ErreurApi(400, "requete_invalide", "Requête illisible.")
    fun entier(i: Int): Int = params[i].toIntOrNull() ?: throw ErreurApi(404, "introuvable", "Ressource introuvable.")
}

class Compte(val id: Int, val telephone: String, var motDePasse: String, var majeur: Boolean, val creeMs: Long) {
    var aDejaDepose = false
    var whatsappVerifie = false
    val codeWa = (100000 + id * 7919 % 900000).toString()
    var echecs = 0; var bloqueJusque = 0L            // tentatives de connexion
    val verifications = mutableListOf<Long>()         // vérifications d'ID joueur (horodatages)
    val idsVerifies = mutableMapOf<String, String>()  // "bookmaker:id" -> nom du joueur
    var soldeRoulette = 0
    val mouvements = mutableListOf<Mouvement>()       // portefeuille roulette, plus récent en tête
    var codeParrain: String? = null
    var codeSuspendu = false
    var parrainId: Int? = null
    var soldePw = 0; var gainsPw = 0; var nbCommissions = 0
    val mouvementsPw = mutableListOf<MouvementPw>()
    val retraitsPw = mutableListOf<RetraitPw>()
    var clePublique: String? = null
    /** Nom affiché aux autres (numéro masqué). */
    val pseudo get() = telephone.takeLast(8).let { it.take(2) + "••••" + it.takeLast(2) }
}

class Depot(
    val id: Int, val compteId: Int, val bookmaker: String, val bookmakerId: String?, val bookmakerNom: String?,
    val nomJoueur: String?, val montant: Int, val codeUssd: String, var creeMs: Long,
) {
    var statut = "en_attente_paiement"
    var motif: String? = null
    var transId: String? = null
}

/** Une enveloppe chiffrée en attente pour un destinataire. */
class Enveloppe(val pour: Int, val e: EnveloppeRecue)

/** Un signalement de message du chat, tel que reçu. */
data class Signalement(val par: Int, val demande: SignalerRequest)

/** Un compte rendu de lecture TV, tel que reçu. */
data class LectureTv(val par: Int, val demande: TvLectureRequest)

object ServeurApi {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private var serveur: HttpServer? = null
    private class Route(val methode: String, val motif: Regex, val protegee: Boolean, val traiter: (Appel) -> Any?)
    private val routes = mutableListOf<Route>()

    /** URL de base de l'API ("http://127.0.0.1:port/api/"), null tant que le serveur n'est pas lancé. */
    @Volatile var url: String? = null; private set
    /** Racine du site ("http://127.0.0.1:port"), pour les médias et la mise à jour. */
    val racine get() = url!!.removeSuffix("/api/")

    // --- État en mémoire ---
    val comptes = mutableMapOf<Int, Compte>()
    val sessions = mutableMapOf<String, Int>()                 // jeton -> id du compte
    val depots = mutableListOf<Depot>()
    val retraits = mutableMapOf<Int, MutableList<WithdrawItem>>()
    val enveloppes = mutableListOf<Enveloppe>()
    val membresSalons = mutableMapOf<String, MutableSet<Int>>()
    val transIdsUtilises = mutableSetOf<String>()
    /** Comptes rendus de lecture TV reçus (tv/lecture). */
    val lecturesTv = mutableListOf<LectureTv>()
    /** Signalements reçus (chat/signaler). */
    val signalements = mutableListOf<Signalement>()
    internal var suivant = 1                                   // compteur d'identifiants
    internal fun nouvelId() = suivant++

    /** Lance le serveur une fois par JVM ; renvoie l'URL de base et la donne à RetrofitClient. */
    @Synchronized fun demarrer(): String {
        url?.let { System.setProperty("agentdepot.api", it); return it }
        routesComptes(); routesDepots(); routesRoulette(); routesParrainage(); routesContenus(); routesChat()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "serveur-api").apply { isDaemon = true } }
        s.createContext("/") { ex -> servir(ex) }
        s.start()
        serveur = s
        url = "http://127.0.0.1:${s.address.port}/api/"
        System.setProperty("agentdepot.api", url!!)
        return url!!
    }

    /** Vide tout l'état (comptes, dépôts, chat, roulette…) ; les données fixes restent. */
    @Synchronized fun reinitialiser() {
        comptes.clear(); sessions.clear(); depots.clear(); retraits.clear(); enveloppes.clear()
        membresSalons.clear(); transIdsUtilises.clear(); lecturesTv.clear(); signalements.clear()
        Roulette.reinitialiser()
    }

    // --- Crochets de test (ce que le vrai serveur fait avec le temps ou par un tiers) ---

    /** Le compte de ce numéro (null s'il n'existe pas). */
    @Synchronized fun compte(telephone: String): Compte? = comptes.values.firstOrNull { it.telephone == telephone }

    /** Fait vieillir le dépôt au-delà de sa fenêtre : il passe « expire » à la prochaine lecture. */
    @Synchronized fun expirerDepot(id: Int) {
        depots.first { it.id == id }.creeMs -= (fenetreMinutes() + 1) * 60_000L
    }

    /** Force le statut d'un dépôt (ex. "a_valider_admin", "rejete"), avec un motif éventuel. */
    @Synchronized fun statutDepot(id: Int, statut: String, motif: String? = null) {
        depots.first { it.id == id }.also { it.statut = statut; it.motif = motif }
    }

    /** Appelé avec l'URL de chaque requête avant de la traiter : un test y retient une réponse ou lève une ErreurApi. */
    @Volatile var avantRequete: ((String) -> Unit)? = null

    /** Quand vrai, un SMS accepté met le dépôt « a_valider_admin » au lieu de le créditer tout seul. */
    @Volatile var validationManuelle = false

    /** L'agent valide un dépôt « a_valider_admin » : il est crédité. */
    @Synchronized fun validerDepot(id: Int) = crediter(depots.first { it.id == id })

    /** Le robot WhatsApp a reçu le message de ce numéro : il est vérifié. */
    @Synchronized fun verifierWhatsapp(telephone: String) { compte(telephone)!!.whatsappVerifie = true }

    /** Durée d'un tour de roulette (s), lue au début du tour suivant. */
    var dureeTourSecondes: Int
        get() = Roulette.duree
        set(v) { synchronized(this) { Roulette.duree = v } }

    /** Clôt le tour de roulette en cours maintenant (couleur tirée au hasard, ou [couleur]) ; renvoie son id. */
    @Synchronized fun fermerTour(couleur: String? = null): Int = Roulette.fermerMaintenant(couleur)

    /** Met la roulette en service ou hors service (actif). */
    var rouletteActive: Boolean
        get() = Roulette.active
        set(v) { synchronized(this) { Roulette.active = v } }

    /** Publie une version de l'application (code 10 = celle-ci, donc pas de mise à jour). */
    @Synchronized fun definirVersion(
        code: Int, nom: String = "2.1.$code", notes: String? = null, minCode: Int? = null,
        fichier: ByteArray = "APK Goal Express $code".toByteArray(), sha256: String? = sha256Hex(fichier),
    ) { version = Version(code, nom, notes, minCode, fichier, sha256) }

    // --- Plomberie HTTP ---

    internal fun route(methode: String, chemin: String, protegee: Boolean = true, traiter: (Appel) -> Any?) {
        val motif = chemin.split("/").joinToString("/") { if (it.startsWith("{")) "([^/]+)" else Regex.escape(it) }
        routes += Route(methode, Regex(if (chemin.startsWith("/")) motif else "/api/$motif"), protegee, traiter)
    }

    private fun servir(ex: HttpExchange) {
        try {
            val corps = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            avantRequete?.invoke(ex.requestURI.toString())
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val jeton = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val resultat = synchronized(this) {
                val (r, m) = routes.firstNotNullOfOrNull { r ->
                    if (r.methode == ex.requestMethod) r.motif.matchEntire(ex.requestURI.rawPath)?.let { r to it } else null
                } ?: throw ErreurApi(404, "introuvable", "Ressource introuvable.")
                val compte = jeton?.let { sessions[it] }?.let { comptes[it] }
                if (r.protegee && compte == null) throw ErreurApi(401, "non_autorise", "Session expirée. Reconnecte-toi.")
                r.traiter(Appel(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, query, corps, compte))
            }
            repondre(ex, 200, resultat)
        } catch (e: ErreurApi) {
            repondre(ex, e.http, mapOf("error" to e.code, "message" to e.message) + e.extra)
        } catch (e: Exception) {
            e.printStackTrace()
            repondre(ex, 500, mapOf("error" to "erreur_serveur", "message" to "Erreur du serveur. Réessaie."))
        }
    }

    private fun repondre(ex: HttpExchange, code: Int, r: Any?) {
        val (octets, type) = if (r is Octets) r.donnees to r.type
        else gson.toJson(r).toByteArray(Charsets.UTF_8) to "application/json; charset=utf-8"
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (octets.isEmpty()) -1 else octets.size.toLong())
        ex.responseBody.use { it.write(octets) }
    }

    // --- Données fixes (stubs/donnees/) ---

    private val dossier: File by lazy {
        generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/donnees") }.firstOrNull { it.isDirectory }
            ?: error("stubs/donnees introuvable depuis ${System.getProperty("user.dir")}")
    }
    private val cache = mutableMapOf<String, JsonElement>()
    internal fun fichier(nom: String) = File(dossier, nom)
    internal fun json(nom: String): JsonObject =
        cache.getOrPut(nom) { JsonParser.parseString(fichier(nom).readText()) }.asJsonObject
    internal val config get() = json("config.json")
    internal fun fenetreMinutes() = config["fenetre_minutes"].asInt

    internal class Version(val code: Int, val nom: String, val notes: String?, val minCode: Int?, val fichier: ByteArray, val sha256: String?)
    internal var version = Version(10, "2.0.1", null, null, "APK Goal Express 10".toByteArray(), null)
}

// --- Petits outils communs ---

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
/** Horodatage au format lu par l'application ("2025-01-31T18:04:05.123Z", UTC). */
internal fun iso(ms: Long = System.currentTimeMillis()): String = ISO.format(Instant.ofEpochMilli(ms))
internal fun maintenant() = System.currentTimeMillis()
internal fun sha256Hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
internal fun refus(code: String, message: String, http: Int = 400): Nothing = throw ErreurApi(http, code, message)
internal fun fcfa(n: Int) = "%,d".format(java.util.Locale.FRANCE, n).replace('\u202f', ' ').replace('\u00a0', ' ') + " F"
