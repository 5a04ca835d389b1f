package stubs_essai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.agentdepot.chat.Coffre
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.api.erreurApi
import com.mivilin.agentdepot.data.model.*
import com.mivilin.agentdepot.sms.SmsInbox
import com.mivilin.agentdepot.ui.screens.UssdDialer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Appareil
import stubs.ServeurApi
import stubs.sha256Hex

@RunWith(AndroidJUnit4::class)
class EssaiStubs {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test fun appareil() {
        Appareil.installer(app)
        val c = Coffre.chiffrer("bonjour".toByteArray())
        assertEquals("bonjour", String(Coffre.dechiffrer(c)))
        assertNull(SmsInbox.dernierSmsOrange(app))
        Appareil.autoriser(app)
        Appareil.recevoirSms("vieux Trans Id: A1", date = System.currentTimeMillis() - 3_000_000)
        assertNull(SmsInbox.dernierSmsOrange(app))
        Appareil.recevoirSms("Transfert 1000 F. Trans Id: PP1")
        Appareil.recevoirSms("pub sans rien")
        assertEquals("Transfert 1000 F. Trans Id: PP1", SmsInbox.dernierSmsOrange(app)?.texte)
        println("SIMS " + UssdDialer.sims(app))
        Appareil.sims(app, Appareil.Sim(0, "Orange BF"), Appareil.Sim(1, "Moov"))
        println("SIMS " + UssdDialer.sims(app))
        assertEquals(2, UssdDialer.sims(app).size)
    }

    @Test fun serveur() = runBlocking {
        ServeurApi.demarrer()
        val api = RetrofitClient.api
        RetrofitClient.token = null
        assertEquals(401, api.me().code())
        val r = api.register(RegisterRequest("70000111", "secret1", true))
        RetrofitClient.token = r.body()!!.token
        assertEquals("majeur_requis", erreurApi(api.register(RegisterRequest("70000112", "secret1", false)))?.error)
        assertTrue(api.verifier("1xbet", "12345678").body()!!.trouve!!)
        val d = api.demanderDepot(DepositRequest("1xbet", "12345678", 1500)).body()!!
        println("DEPOT $d")
        ServeurApi.expirerDepot(d.depot_id!!)
        assertEquals("expire", api.statutDepot(d.depot_id!!).body()!!.statut)
        val d2 = api.demanderDepot(DepositRequest("1xbet", "12345678", 1500)).body()!!
        ServeurApi.validationManuelle = true
        val s = api.envoyerSms(d2.depot_id!!, SmsRequest("Envoi de 1 500 FCFA. Trans Id: XX.1", "OM")).body()!!
        assertEquals("a_valider_admin", s.statut)
        ServeurApi.validationManuelle = false
        assertEquals("rejete", api.annulerDepot(d2.depot_id!!, mapOf("motif" to "Remboursement")).body()!!.statut)
        // roulette
        ServeurApi.dureeTourSecondes = 60
        val d3 = api.demanderDepot(DepositRequest("roulette", "", 1000)).body()!!
        api.envoyerSms(d3.depot_id!!, SmsRequest("1000 FCFA Trans Id: YY.2", null))
        assertEquals("depose", api.statutDepot(d3.depot_id!!).body()!!.statut)
        assertEquals(800, api.miser(BetRequest("vert", 200)).body()!!.solde)
        val bet = api.miser(BetRequest("vert", 5000))
        assertEquals("solde_insuffisant", bet.erreurApi()?.error)
        val t = ServeurApi.fermerTour("vert")
        val e = api.roulette().body()!!
        assertEquals(t, e.dernier!!.id); assertEquals(1800, e.solde)
        assertEquals(1000, api.detailTour(t).body()!!.total_gains)
        // version
        ServeurApi.definirVersion(12, notes = "Nouveautés")
        val v = api.appVersion().body()!!
        val octets = OkHttpClient().newCall(Request.Builder().url(v.url).build()).execute().body!!.bytes()
        assertEquals(v.sha256, sha256Hex(octets))
        ServeurApi.definirVersion(10)
        val pdf = api.lonabPdf(1).body()!!.bytes()
        assertEquals("%PDF", String(pdf, 0, 4))
        api.tvLecture(TvLectureRequest(3, false))
        assertEquals(1, ServeurApi.lecturesTv.size)
        println("ESSAI OK")
    }
}
