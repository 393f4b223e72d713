/*
 * Runs Alipay authorization and payment on a new background thread each call, then hands the raw
 * SDK result back to the caller's Handler as a Message. The caller picks the what code that tells
 * the two replies apart, and the result arrives in obj.
 */
package com.valrizo.paylib

import android.app.Activity
import android.os.Handler
import android.os.Message
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask

object AuthUtil {
    fun aliAuth(
        activity: Activity,
        authInfo: String,
        what: Int,
        handler: Handler
    ) {
        val authRunnable = Runnable {
            val authTask = AuthTask(activity)
            // The call returns only when the Alipay flow ends, which is why it runs on the spawned
            // thread rather than the caller's.
            val result = authTask.authV2(authInfo, true)
            val msg = Message()
            msg.what = what
            msg.obj = result
            handler.sendMessage(msg)

        }
        val authThread = Thread(authRunnable)
        authThread.start()
    }

    fun payAli(activity: Activity, orderInfo: String, what: Int, handler: Handler) {
        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = what
            msg.obj = result
            handler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }
}
