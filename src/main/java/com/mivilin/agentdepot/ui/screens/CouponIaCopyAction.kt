/*
 * When invoked, hands the coupon's code_coupon, possibly null, to copier.
 */
package com.mivilin.agentdepot.ui.screens

internal class CouponIaCopyAction(
	private val copier: (String?) -> Unit,
	private val c: com.mivilin.agentdepot.data.model.CouponIa
) : () -> Unit {
	override fun invoke() = copier(c.code_coupon)
}
