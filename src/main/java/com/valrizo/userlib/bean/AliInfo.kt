/*
 * Immutable profile record with location, integer gender, head image, nickname and open ID.
 */
package com.valrizo.userlib.bean

data class AliInfo(
    val city: String,
    val gender: Int,
    val headImg: String,
    val nickName: String,
    val openId: String,
    val province: String
)
