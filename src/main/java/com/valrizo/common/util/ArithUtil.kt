package com.valrizo.common.util

object ArithUtil {
    /** Masks the middle of a phone number: 13800001234 becomes 138****1234; shorter text stays as it is. */
    fun hintPhone(phone: String?): String {
        if (phone == null || phone.length < 8) return phone ?: ""
        return phone.substring(0, 3) + "****" + phone.substring(phone.length - 4)
    }
}
