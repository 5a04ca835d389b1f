/*
 * Copies code as plain text labelled "code" to the system clipboard, then sets message to confirm
 * it.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

private class CopyCodeAction(
    private val ctx: Context,
    private val code: String,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("code", code))
        // This runs only after setPrimaryClip returns, so if the copy throws, message keeps its
        // old value.
        message.value = "Code copié."
    }

}
