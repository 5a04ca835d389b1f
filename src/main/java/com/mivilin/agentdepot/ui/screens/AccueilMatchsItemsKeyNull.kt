package com.mivilin.agentdepot.ui.screens

@Suppress("unused", "RedundantIf", "RedundantSuppression", "REDUNDANT_EXPRESSION", "REDUNDANT_LABEL")
internal object AccueilMatchsItemsKeyNull : Function1<Any?, Nothing?> {
    override fun invoke(p0: Any?) = null
}
