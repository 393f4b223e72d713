package com.valrizo.userlib.bean

/**
 * Data validation state of the registration form.
 */
data class RegisterState(
    val phoneError: Int? = null,
    val codeError:Int? = null,
    val passwordError2: Int? = null,
    val oldPwdError: Int? = null,
    val isDataValid: Boolean = false
)
