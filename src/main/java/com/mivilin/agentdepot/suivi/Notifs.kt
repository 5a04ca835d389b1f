package com.mivilin.agentdepot.suivi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.mivilin.agentdepot.R

/** Notifications de l'application (canal unique « Goal Express »). */
object Notifs {
    const val CANAL = "agentdepot"

    fun canal(ctx: Context) {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CANAL, "Goal Express", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun construire(ctx: Context, titre: String, texte: String): NotificationCompat.Builder {
        canal(ctx)
        return NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titre)
            .setContentText(texte)
            .setAutoCancel(true)
    }

    fun afficher(ctx: Context, titre: String, texte: String, id: Int) {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, construire(ctx, titre, texte).build())
    }
}
