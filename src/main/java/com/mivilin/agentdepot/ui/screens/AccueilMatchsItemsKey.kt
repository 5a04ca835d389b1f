package com.mivilin.agentdepot.ui.screens

@Suppress("unused", "RedundantIf", "RedundantSuppression", "REDUNDANT_EXPRESSION", "REDUNDANT_LABEL")
internal class AccueilMatchsItemsKey(
	private val key: Function1<Any, Any>,
	private val items: List<Any>
) : Function1<Int, Any> {
	/**
	 * i must be a valid index into items, otherwise IndexOutOfBoundsException; key receives the
	 * element.
	 */
	override fun invoke(i: Int) = key(items[i])
}
