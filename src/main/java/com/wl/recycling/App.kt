package com.wl.recycling

import android.app.Application
import com.alibaba.android.arouter.launcher.ARouter
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.valrizo.common.util.Utils

/**
 * The application: hands its context to the common library, turns on logging and starts the router.
 */
open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        ARouter.init(this)
    }
}
