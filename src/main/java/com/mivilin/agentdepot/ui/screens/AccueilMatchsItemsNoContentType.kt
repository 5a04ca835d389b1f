/*
 * Content-type function that ignores its item and always returns null.
 */
package com.mivilin.agentdepot.ui.screens

internal object AccueilMatchsItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
