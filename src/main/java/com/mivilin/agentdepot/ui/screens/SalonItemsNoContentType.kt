package com.mivilin.agentdepot.ui.screens

// Type de contenu par défaut des bulles : aucun.
internal object SalonItemsNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every bubble under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
