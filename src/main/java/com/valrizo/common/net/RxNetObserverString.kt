package com.valrizo.common.net

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonParser
import com.valrizo.common.bean.Result
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Reads the raw envelope and posts exactly one Result: Success with data as text (an object or array as
 * its JSON text, a string as its bare value, "" for null or missing) for code 200, Failure(code, msg)
 * otherwise, Error when no readable envelope came. Once disposed, RxJava hands on nothing more.
 */
class RxNetObserverString : Observer<String> {
    private val liveData = MutableLiveData<Result<String>>()
    var disposable: Disposable? = null

    fun get(): MutableLiveData<Result<String>> = liveData

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    override fun onNext(body: String) {
        val envelope = try {
            JsonParser.parseString(body).asJsonObject
        } catch (e: Exception) {
            onError(e)
            return
        }
        val code = envelope.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
        if (code == RxNetObserver.SUCCESS) {
            val data = envelope.get("data")
            val text = when {
                data == null || data.isJsonNull -> ""
                data.isJsonPrimitive && data.asJsonPrimitive.isString -> data.asString
                else -> data.toString()
            }
            post(Result.Success(text))
        } else {
            val msg = envelope.get("msg")?.takeIf { it.isJsonPrimitive }?.asString
            post(Result.Failure(code, msg ?: RxNetObserver.FAILED))
        }
    }

    override fun onError(e: Throwable) {
        post(Result.Error(e))
    }

    override fun onComplete() {
    }

    private fun post(result: Result<String>) {
        if (Looper.myLooper() == Looper.getMainLooper()) liveData.value = result else liveData.postValue(result)
    }
}
