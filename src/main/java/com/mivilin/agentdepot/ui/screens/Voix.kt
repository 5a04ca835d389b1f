/*
 * Text-to-speech singleton: init creates the engine once, parler speaks cleaned text only once the
 * French voice is confirmed, and taire stops speech.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Lecture de textes à voix haute (synthèse TTS). */
object Voix {
    private var tts: TextToSpeech? = null
    /**
     * Written from the engine's init callback and read by parler, hence volatile.
     */
    @Volatile
    var pret = false
        private set

    fun init(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val ok = tts?.setLanguage(Locale.FRANCE)
                // Stays false if French data is missing or unsupported, so parler stays silent.
                pret = ok != TextToSpeech.LANG_MISSING_DATA && ok != TextToSpeech.LANG_NOT_SUPPORTED
                tts?.setSpeechRate(0.92f)
            }
        }
    }

    fun parler(texte: String) {
        if (!pret) return
        // QUEUE_FLUSH drops any text still being spoken.
        tts?.speak(nettoyer(texte), TextToSpeech.QUEUE_FLUSH, null, "ge")
    }

    fun taire() {
        tts?.stop()
    }

    private fun nettoyer(t: String): String =
        t.replace(Regex("[*_~#]"), "")
            .replace(Regex("[\\p{So}\\p{Cs}]"), "")
            .replace("F CFA", "francs")
            .replace(" F ", " francs ")
            .replace("FCFA", "francs")
}
