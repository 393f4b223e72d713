package com.valrizo.common.bean

/** The envelope of every server answer: code 200 is success, otherwise msg says why. */
data class HttpResult<T>(val code: Int, val msg: String?, val data: T?)
