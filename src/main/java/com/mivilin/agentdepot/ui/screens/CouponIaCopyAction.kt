package com.mivilin.agentdepot.ui.screens

@Suppress("unused", "RedundantIf", "RedundantSuppression", "REDUNDANT_EXPRESSION", "REDUNDANT_LABEL")
internal class CouponIaCopyAction(
	private val copier: Function1<String?, Unit>,
	private val c: com.mivilin.agentdepot.data.model.CouponIa
) : Function0<Unit> {
	/**
	 * code_coupon is read on each invoke and passed on even when null.
	 */
	override fun invoke() = copier(c.code_coupon)
}
