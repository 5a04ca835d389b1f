/*
 * Queries the SMS inbox provider for recent messages, newest first, and returns the first body
 * containing "trans id" with its sender, or null.
 */
package com.mivilin.agentdepot.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/**
 * Lecture de la boîte de réception SMS (ContentResolver).
 * On liste les messages DÉJÀ reçus.
 * Exige le droit READ_SMS.
 */
object SmsInbox {

    /**
     * Retourne le dernier SMS contenant "trans id",
     * reçu il y a moins de 40 minutes (null si aucun).
     * Retourne null si la permission n'est pas accordée ou en cas d'erreur.
     */
    fun dernierSmsOrange(context: Context): SmsLu? {
        // Without READ_SMS, returns null before querying, the same result as finding no match.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) return null

        // The cutoff is now minus 2,400,000 ms, and the strict "date >" drops a message dated
        // exactly at it.
        val depuis = System.currentTimeMillis()
        return try {
            context.contentResolver.query(
                Uri.parse("content://sms/inbox"),
                arrayOf("body", "address"),
                "date > ?",
                arrayOf((depuis - 2400000).toString()),
                "date DESC"
            )?.use { c ->
                while (c.moveToNext()) {
                    val body = c.getString(0) ?: continue
                    val adresse = c.getString(1)
                    // on prend le SMS le plus récent contenant le motif
                    if (body.contains("trans id", ignoreCase = true)) {
                        // Returns from the whole function out of the inline use block, and the
                        // cursor is still closed.
                        return SmsLu(body, adresse)
                    }
                }
                null
            }
        } catch (_: Exception) {
            // Any failure also yields null, so callers cannot tell an error from no match.
            null
        }
    }
}
