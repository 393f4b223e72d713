package com.wl.recycling

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import stubserver.StubServer
import java.io.File
import java.net.JarURLConnection

/**
 * The test host (robolectric.properties names it): starts the server stand-in once per JVM and, since
 * Robolectric has no dex for ARouter to scan, fills ARouter's own route cache with the generated route
 * classes before the app's `ARouter.init`. ARouter keeps static state, so each test's app starts it anew.
 */
class TestApp : App() {

    override fun onCreate() {
        StubServer.start()
        val info = packageManager.getPackageInfo(packageName, 0)
        getSharedPreferences("SP_AROUTER_CACHE", Context.MODE_PRIVATE).edit()
            .putStringSet("ROUTER_MAP", routeClasses)
            .putString("LAST_VERSION_NAME", info.versionName)
            .putInt("LAST_VERSION_CODE", info.versionCode)
            .commit()
        listOf(ARouter::class.java, Class.forName("com.alibaba.android.arouter.launcher._ARouter")).forEach {
            it.getDeclaredField("hasInit").apply { isAccessible = true }.setBoolean(null, false)
        }
        Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredMethod("clear")
            .apply { isAccessible = true }.invoke(null)
        super.onCreate()
    }

    companion object {
        private const val ROUTES = "com/alibaba/android/arouter/routes"

        /** The names of the route, provider and interceptor index classes on the class path. */
        val routeClasses: Set<String> by lazy {
            ClassLoader.getSystemClassLoader().getResources(ROUTES).toList().flatMap { url ->
                if (url.protocol == "jar") {
                    (url.openConnection() as JarURLConnection).jarFile.entries().toList().map { it.name }
                        .filter { it.startsWith("$ROUTES/") }.map { it.substringAfterLast('/') }
                } else {
                    File(url.toURI()).list()?.toList() ?: emptyList()
                }
            }.map { it.removeSuffix(".class") }
                .filter { n -> listOf("ARouter\$\$Root\$\$", "ARouter\$\$Providers\$\$", "ARouter\$\$Interceptors\$\$").any { n.startsWith(it) } }
                .map { "com.alibaba.android.arouter.routes.$it" }.toSet()
        }
    }
}
