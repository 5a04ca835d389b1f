/*
 * Hands the code held in d to partager along with the given context.
 */
package com.mivilin.agentdepot.ui.screens

import android.content.Context
import com.mivilin.agentdepot.data.model.ParrainageVue

/** Partage le code de parrainage. */
internal class ParrainageShareAction(
    private val d: ParrainageVue,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() = partager(ctx, d.code)
}
