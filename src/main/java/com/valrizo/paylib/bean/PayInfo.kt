/*
 * Pricing for one trade: weight rates, coupon discount, old and final totals, trade number.
 */
package com.valrizo.paylib.bean

data class PayInfo(
    val continueWeighPrice: Float,
    val firstWeighPrice: Float,
    val freeCouponId: String,
    val freeCouponPrice: Float,
    val oldTotalPrice: Float,
    val totalPrice: Float,
    val totalWeigh: Float,
    val tradeNumber: String
)
