package com.valrizo.common.bean

/** The outcome of one request: the server's data, the server's refusal, or a failure to get an answer. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Failure(val code: Int, val msg: String) : Result<Nothing>()
    data class Error(val exception: Throwable) : Result<Nothing>()
}
