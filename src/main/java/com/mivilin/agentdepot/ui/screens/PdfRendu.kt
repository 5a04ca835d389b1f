package com.mivilin.agentdepot.ui.screens

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Rendu page par page dans un Bitmap (aucun fichier de sortie). */
class PdfRendu {
    private var pfd: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    private val verrou = Mutex()

    fun ouvrir(f: File): Int = synchronized(this) {
        fermer()
        pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = PdfRenderer(pfd!!)
        renderer!!.pageCount
    }

    /**
     * The mutex allows one open page at a time, as PdfRenderer requires. The render also holds
     * this object's lock, so ouvrir and fermer wait for it. Returns null when no document is open.
     */
    suspend fun page(i: Int, largeurPx: Int): Bitmap? = verrou.withLock {
        withContext(Dispatchers.IO) { synchronized(this@PdfRendu) {
            val r = renderer ?: return@withContext null
            val page = r.openPage(i)
            try {
                // Height keeps the page ratio: 1080 px wide on a 612×792 page gives 1397 px. The
                // minimum of 1 avoids a zero-sized bitmap.
                val h = (largeurPx.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(largeurPx, h, Bitmap.Config.ARGB_8888)
                // The white fill covers areas the page leaves transparent.
                bmp.eraseColor(android.graphics.Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            } finally {
                page.close()
            }
        } }
    }

    fun fermer() = synchronized(this) {
        // Close errors are ignored, each close is tried, and both fields are always reset.
        try { renderer?.close() } catch (_: Exception) {}
        try { pfd?.close() } catch (_: Exception) {}
        renderer = null; pfd = null
    }
}
