/*
 * Puts the sponsorship code on the system clipboard as plain text labelled "code", then sets a
 * confirmation message in info.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivilin.agentdepot.data.model.ParrainageVue

/** Copie le code de parrainage dans le presse-papiers et confirme l'action. */
internal class ParrainageCopyAction(
    private val ctx: Context,
    private val d: ParrainageVue,
    private val info: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The clipboard service is looked up from ctx on each call and cast to ClipboardManager.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("code", d.code))
        info.value = "Code copié ✅"
    }
}
