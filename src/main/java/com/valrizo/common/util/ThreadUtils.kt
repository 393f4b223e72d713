package com.valrizo.common.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtils {
    private val io: ExecutorService by lazy { Executors.newCachedThreadPool() }
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Runs doInBackground on an IO thread, then onSuccess with its result on the main thread. A throwing task is dropped. */
    fun <T> executeByIo(task: SimpleTask<T>) {
        io.execute {
            val result = try {
                task.doInBackground()
            } catch (e: Throwable) {
                return@execute
            }
            main.post { task.onSuccess(result) }
        }
    }

    abstract class SimpleTask<T> {
        abstract fun doInBackground(): T?
        abstract fun onSuccess(result: T?)
    }
}
