package com.valrizo.common.util

import android.app.Application
import com.valrizo.common.cache.ACache

object Utils {
    private var app: Application? = null

    /** Called once by the Application: SPUtils, ACache's token store and NetWorkManager use this context. */
    fun init(app: Application) {
        this.app = app
    }

    fun getApp(): Application = app ?: throw IllegalStateException("Utils.init(app) was not called")

    /** Logged in while a token is stored where login writes it: ACache under the cache dir. */
    fun isLogin(): Boolean = !ACache.get(getApp().cacheDir).getAsString("token").isNullOrEmpty()
}
