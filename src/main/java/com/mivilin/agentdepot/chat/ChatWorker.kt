/*
 * Runs in the background: when a session token exists, it fetches new chat messages through
 * ChatRepo and posts a notification giving their count. planifier enqueues it as unique periodic
 * work that needs a connected network, and annuler cancels work under that same name.
 */
package com.mivilin.agentdepot.chat

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.mivilin.agentdepot.data.SessionManager
import com.mivilin.agentdepot.data.api.RetrofitClient
import com.mivilin.agentdepot.suivi.Notifs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Récupère les nouveaux messages du chat en arrière-plan (toutes les 15 min, réseau
 * requis) et affiche une notification s'il y en a.
 */
class ChatWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // No token means logged out, so the run ends in success with no retry.
        val token = SessionManager(applicationContext).token.first()
            ?: return Result.success() // déconnecté : rien à faire
        RetrofitClient.token = token
        val nouveaux = try {
            ChatRepo(applicationContext).recevoir()
        } catch (e: Exception) {
            // Any failure while fetching asks WorkManager to run the job again later.
            return Result.retry()
        }
        if (nouveaux > 0) {
            // Example: 1 gives "1 nouveau message", 3 gives "3 nouveaux messages".
            Notifs.afficher(
                applicationContext,
                "💬 Communauté",
                if (nouveaux == 1) "1 nouveau message" else "$nouveaux nouveaux messages",
                77
            )
        }
        return Result.success()
    }

    companion object {
        private const val NOM = "chat_sync"
        fun planifier(ctx: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval.
            val requete = PeriodicWorkRequest.Builder(ChatWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already queued chat_sync untouched, so repeated calls do not reset
            // its schedule.
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniquePeriodicWork(NOM, ExistingPeriodicWorkPolicy.KEEP, requete)
        }
        fun annuler(ctx: Context) {
            WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork(NOM)
        }
    }
}
