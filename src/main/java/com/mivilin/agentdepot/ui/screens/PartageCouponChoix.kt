/*
 * Click handler that serializes the chosen AI coupon with jsonCoupon and passes the text to
 * onChoisi.
 */
package com.mivilin.agentdepot.ui.screens

import com.mivilin.agentdepot.data.model.CouponIa

internal class PartageCouponChoix(
    private val onChoisi: (String) -> Unit,
    private val c: CouponIa
) : () -> Unit {
    override fun invoke() {
        onChoisi(jsonCoupon(c))
    }
}
