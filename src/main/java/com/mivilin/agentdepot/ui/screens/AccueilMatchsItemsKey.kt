package com.mivilin.agentdepot.ui.screens

internal class AccueilMatchsItemsKey(
	private val key: (Any) -> Any,
	private val items: List<Any>
) : (Int) -> Any {
	/**
	 * i must be a valid index into items, otherwise IndexOutOfBoundsException; key receives the
	 * element.
	 */
	override fun invoke(i: Int) = key(items[i])
}
