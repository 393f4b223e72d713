/*
 * Lists the two payment channels, ALI and WX, that PayState records.
 */
package com.valrizo.paylib.bean

enum class PayType{
    ALI,WX
}
