/*
 * Downloads a LONAB PDF by id into the app cache as lonab_<id>.pdf and returns that file again on
 * later calls. The body is first streamed into a .tmp file, which replaces the cached name only
 * after its first four bytes read %PDF.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.Context
import com.mivilin.agentdepot.data.api.RetrofitClient
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Téléchargement + cache local des PDF LONAB. */
object PdfCache {
    suspend fun obtenir(ctx: Context, id: Int): File = withContext(Dispatchers.IO) {
        val dir = ctx.cacheDir
        val cible = File(dir, "lonab_$id.pdf")
        // A cached file of 1000 bytes or fewer is downloaded again.
        if (cible.exists() && cible.length() > 1000) return@withContext cible
        val resp = RetrofitClient.api.lonabPdf(id)
        val corps = resp.body()
        if (!resp.isSuccessful || corps == null) throw IOException("Document indisponible (${resp.code()})")
        val tmp = File(dir, "lonab_$id.tmp")
        corps.byteStream().use { ins -> tmp.outputStream().use { outp -> ins.copyTo(outp) } }
        // Vérifie l'en-tête "%PDF" avant de remplacer le fichier en cache
        val debut = tmp.inputStream().use { s -> ByteArray(4).also { s.read(it) } }
        if (String(debut) != "%PDF") { tmp.delete(); throw IOException("Fichier invalide") }
        tmp.renameTo(cible)
        cible
    }
}
