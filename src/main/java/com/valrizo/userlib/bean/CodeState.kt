/*
 * Pairs an optional string with a validity flag; by default the string is null and the flag is
 * valid.
 */
package com.valrizo.userlib.bean

data class CodeState(
    val s: String?=null,
    val isValid: Boolean=true
)
