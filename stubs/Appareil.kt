// Tient lieu des pièces de l'appareil que Robolectric n'a pas : le magasin de clés « AndroidKeyStore »,
// la boîte de réception SMS (content://sms), les cartes SIM (ombre du SubscriptionManager) ; et
// WorkManager, que le démarrage d'Android (androidx.startup) initialise sur un téléphone mais pas ici.
package stubs

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object Appareil {
    /** Permissions que l'application demande au démarrage. */
    val PERMISSIONS = arrayOf(
        Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS,
    )

    /** Un SMS de la boîte de réception. */
    data class Sms(val id: Long, val texte: String, val expediteur: String?, val date: Long)
    internal val smsRecus = CopyOnWriteArrayList<Sms>()

    /** Une carte SIM active : emplacement (0 = SIM 1), opérateur, identifiant d'abonnement. */
    data class Sim(val slot: Int, val operateur: String, val subId: Int = slot + 1, val nom: String = "SIM ${slot + 1}")

    /** Installe le magasin de clés, une boîte SMS vide, une SIM Orange (emplacement 0) et WorkManager. */
    fun installer(context: Context) {
        installerMagasinCles()
        WorkManagerTestInitHelper.initializeTestWorkManager(context.applicationContext)
        smsRecus.clear()
        Robolectric.buildContentProvider(BoiteSms::class.java).create("sms")
        sims(context, Sim(0, "Orange"))
    }

    /** Accorde ces permissions (sans argument : toutes celles que l'application demande). */
    fun autoriser(context: Context, vararg permissions: String) =
        shadowOf(context.applicationContext as Application).grantPermissions(*permissions.ifEmpty { PERMISSIONS })

    /** Un SMS arrive dans la boîte de réception. */
    fun recevoirSms(texte: String, expediteur: String? = "OrangeMoney", date: Long = System.currentTimeMillis()) {
        smsRecus += Sms(smsRecus.size + 1L, texte, expediteur, date)
    }

    /** Remplace les SIM actives de l'appareil. */
    fun sims(context: Context, vararg sims: Sim) {
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(sm).setActiveSubscriptionInfoList(sims.map {
            SubscriptionInfoBuilder.newBuilder().setId(it.subId).setSimSlotIndex(it.slot)
                .setCarrierName(it.operateur).setDisplayName(it.nom).buildSubscriptionInfo()
        })
    }

    /** Inscrit « AndroidKeyStore » parmi les fournisseurs de sécurité (une fois par chargeur de classes). */
    fun installerMagasinCles() {
        val p = Security.getProvider("AndroidKeyStore")
        if (p is MagasinCles) return
        if (p != null) Security.removeProvider("AndroidKeyStore")
        Security.addProvider(MagasinCles())
    }
}

/** Règle JUnit : lance le serveur local et installe l'appareil avant la suite (à placer avant la règle Compose). */
class Preparation(private val permissions: Boolean = true) : ExternalResource() {
    override fun before() {
        ServeurApi.demarrer()
        val app = ApplicationProvider.getApplicationContext<Application>()
        Appareil.installer(app)
        if (permissions) Appareil.autoriser(app)
    }
}

/** La boîte SMS du téléphone (content://sms/inbox), lue comme le fait SmsInbox. */
class BoiteSms : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val colonnes = projection ?: arrayOf("_id", "address", "body", "date", "type")
        // Only the inbox or the bare root gives rows; any other folder, such as sent, is empty
        // here, whereas the platform SMS provider returns that folder's messages. The type column
        // is always 1, the inbox value.
        var l = if (uri.pathSegments.firstOrNull() in setOf(null, "inbox")) Appareil.smsRecus.toList() else emptyList()
        // Seul filtre pris en charge : "date > ?" (ou <, >=, <=).
        Regex("date\\s*([<>]=?)\\s*\\?").find(selection.orEmpty())?.let { m ->
            val v = selectionArgs!![0].toLong()
            l = l.filter { s -> when (m.groupValues[1]) { ">" -> s.date > v; ">=" -> s.date >= v; "<" -> s.date < v; else -> s.date <= v } }
        }
        // Ascending by date unless the order text contains desc. The platform provider sorts
        // newest first when no order is given, and it accepts full SQL selection clauses, not just
        // one date comparison.
        l = if (sortOrder.orEmpty().contains("desc", ignoreCase = true)) l.sortedByDescending { it.date } else l.sortedBy { it.date }
        return MatrixCursor(colonnes).apply {
            l.forEach { s ->
                addRow(colonnes.map { c ->
                    when (c) { "_id" -> s.id; "address" -> s.expediteur; "body" -> s.texte; "date" -> s.date; "type" -> 1; else -> null }
                })
            }
        }
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/sms"
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Appareil.recevoirSms(values?.getAsString("body").orEmpty(), values?.getAsString("address"),
            values?.getAsLong("date") ?: System.currentTimeMillis())
        return Uri.withAppendedPath(uri, Appareil.smsRecus.size.toString())
    }
    /**
     * Deleting and updating change nothing and report zero rows, unlike the platform provider.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

/** Le magasin de clés matériel de l'appareil : ici, des clés gardées en mémoire pour la JVM. */
class MagasinCles : Provider("AndroidKeyStore", "1.0", "Magasin de clés de l'appareil (substitut)") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", SpiMagasin::class.java.name, null, null) {
            override fun newInstance(p: Any?): Any = SpiMagasin()
        })
        putService(object : Service(this, "KeyGenerator", "AES", GenerateurAes::class.java.name, null, null) {
            override fun newInstance(p: Any?): Any = GenerateurAes()
        })
    }
}

class SpiMagasin : KeyStoreSpi() {
    companion object { val cles = ConcurrentHashMap<String, Key>() }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = cles[alias]
    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String?): Certificate? = null
    /**
     * Every call gives the current time, whereas Android Keystore keeps the date the entry was
     * made.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (cles.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { cles[alias] = key }
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw KeyStoreException("Non pris en charge.")
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw KeyStoreException("Non pris en charge.")
    override fun engineDeleteEntry(alias: String) { cles.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(cles.keys.toList())
    override fun engineContainsAlias(alias: String) = cles.containsKey(alias)
    override fun engineSize() = cles.size
    override fun engineIsKeyEntry(alias: String) = cles.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String?) = false
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    /**
     * Storing and loading do nothing whatever the stream, while Android Keystore refuses a
     * non-null stream in both.
     */
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** Génère une clé AES sous l'alias d'un KeyGenParameterSpec et la range dans le magasin. */
class GenerateurAes : KeyGeneratorSpi() {
    private var alias: String? = null
    private var taille = 256
    override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec requis.")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec requis.")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec requis.")
        alias = spec.keystoreAlias
        taille = spec.keySize.takeIf { it > 0 } ?: 256
    }
    override fun engineGenerateKey(): SecretKey {
        // The key is a plain SecretKeySpec whose bytes getEncoded returns, and the spec's
        // purposes, block modes and paddings are ignored. Android Keystore keys never expose their
        // bytes, and the platform enforces those settings.
        val k = SecretKeySpec(ByteArray(taille / 8).also { SecureRandom().nextBytes(it) }, "AES")
        SpiMagasin.cles[alias ?: throw IllegalStateException("Générateur non initialisé.")] = k
        return k
    }
}
