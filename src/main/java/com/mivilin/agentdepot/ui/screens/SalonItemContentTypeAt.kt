/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package com.mivilin.agentdepot.ui.screens

internal class SalonItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
