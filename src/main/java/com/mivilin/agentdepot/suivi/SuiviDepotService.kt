package com.mivilin.agentdepot.suivi

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.data.model.DepositStatus
import com.mivilin.agentdepot.data.model.SmsRequest
import com.mivilin.agentdepot.sms.SmsInbox
import com.mivilin.agentdepot.ui.components.fcfa
import com.mivilin.agentdepot.ui.screens.ACTIFS

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Suivi du dépôt en cours, même application fermée : statut dans une notification permanente,
 * SMS de confirmation Orange transmis tout seul, puis arrêt dès que le dépôt est terminé.
 */
class SuiviDepotService : LifecycleService() {

    companion object {
        private const val NOTIF = 41

        fun demarrer(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, SuiviDepotService::class.java))
        }
    }

    private var suivi: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        startForeground(NOTIF, notif("Suivi de ton dépôt…"))
        // Un second démarrer() pendant le suivi ne relance pas de boucle.
        if (suivi?.isActive != true) suivi = lifecycleScope.launch { suivre() }
        return START_NOT_STICKY
    }

    private fun notif(texte: String) =
        Notifs.construire(this, "Dépôt en cours", texte).setOngoing(true).build()

    private suspend fun suivre() {
        val session = SessionManager(this)
        // Service relancé sans l'application : on reprend le jeton enregistré.
        if (RetrofitClient.token == null) RetrofitClient.token = session.token.first()
        var dernier: DepositStatus? = null
        var smsTransmis: String? = null   // un même SMS n'est envoyé qu'une fois
        while (true) {
            val id = session.depotEnCours() ?: break
            val d = try { RetrofitClient.api.statutDepot(id).body() } catch (_: Exception) { null }
            if (d != null) {
                dernier = d
                if (d.statut !in ACTIFS) break
                getSystemService(NotificationManager::class.java)?.notify(NOTIF, notif(texteEnCours(d)))
                // Paiement attendu : le SMS Orange reçu est transmis au serveur comme preuve.
                val sms = if (d.statut == "en_attente_paiement") SmsInbox.dernierSmsOrange(this) else null
                if (sms != null && sms.texte != smsTransmis) {
                    try {
                        RetrofitClient.api.envoyerSms(id, SmsRequest(sms.texte, sms.expediteur))
                        smsTransmis = sms.texte
                    } catch (_: Exception) { /* réseau : on réessaie au tour suivant */ }
                }
            }
            delay(5000)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Bilan final, seulement si le dépôt a été vu se terminer.
        dernier?.takeIf { it.statut !in ACTIFS }?.let { d ->
            val titre = when (d.statut) { "depose" -> "✅ Dépôt effectué !"; "annule" -> "Dépôt annulé"; else -> "Dépôt non abouti" }
            val texte = if (d.statut == "depose") "${fcfa(d.montant)} ont été crédités." else d.motif ?: when (d.statut) {
                "expire" -> "Aucun paiement reçu dans le délai."
                "annule" -> "Tu as annulé ce dépôt."
                else -> "La demande a été refusée."
            }
            Notifs.afficher(this, titre, texte, NOTIF)
        }
        stopSelf()
    }

    private fun texteEnCours(d: DepositStatus) = when (d.statut) {
        "en_attente_paiement" -> "En attente de ton paiement de ${fcfa(d.montant)}."
        "a_valider_admin" -> "Paiement reçu ✅ Validation en cours."
        else -> "Nous créditons ton compte, quelques instants…"
    }
}
