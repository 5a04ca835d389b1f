package com.mivilin.agentdepot.ui.screens

@Suppress("unused", "RedundantIf", "RedundantSuppression", "REDUNDANT_EXPRESSION", "REDUNDANT_LABEL")
internal class AccueilMatchsItemsContentType(
	private val contentType: Function1<Any, Any?>,
	private val items: List<Any>
) : Function1<Int, Any?> {
	/**
	 * i must be a valid index into items; contentType may return null.
	 */
	override fun invoke(i: Int) = contentType(items[i])
}
