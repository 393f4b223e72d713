/*
 * Login form state with two nullable Int errors and a validity flag that defaults to false.
 */
package com.valrizo.userlib.bean

data class LoginState(
    val usernameError : Int? = null,
    val passwordError : Int? = null,
    val isDataValid : Boolean = false
)
