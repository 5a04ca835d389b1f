package com.mivilin.agentdepot.ui.screens

@Suppress("unused", "RedundantIf", "RedundantSuppression", "REDUNDANT_EXPRESSION", "REDUNDANT_LABEL")
internal object AccueilMatchsItemsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
