package com.mivilin.agentdepot.ui.screens

internal class AccueilMatchsItemsContentType(
	private val contentType: (Any) -> Any?,
	private val items: List<Any>
) : (Int) -> Any? {
	/**
	 * i must be a valid index into items; contentType may return null.
	 */
	override fun invoke(i: Int) = contentType(items[i])
}
