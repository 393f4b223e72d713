package com.valrizo.common.util

object RegexUtils {
    private val MOBILE = Regex("^1[3-9]\\d{9}$")

    /** A mainland mobile number: 11 digits, starting 13-19. */
    fun isMobileExact(input: CharSequence?): Boolean = input != null && MOBILE.matches(input)
}
