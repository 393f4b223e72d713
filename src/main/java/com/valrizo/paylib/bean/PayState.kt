/*
 * Pairs a payment error code with its channel; both default to null.
 */
package com.valrizo.paylib.bean

data class PayState(
    val payError: Int? = null,
    val payType: PayType? = null
)
