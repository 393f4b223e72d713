package com.valrizo.common.cache

import android.content.Context
import java.io.File
import java.net.URLEncoder

/** A small string store on disk: one file per key in its directory. */
class ACache private constructor(private val dir: File) {

    fun put(key: String, value: String?) {
        dir.mkdirs()
        file(key).writeText(value ?: "")
    }

    fun getAsString(key: String): String? = file(key).takeIf { it.isFile }?.readText()

    fun remove(key: String) {
        file(key).delete()
    }

    /** Deletes every entry (the files directly in the directory). */
    fun clear() {
        dir.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    private fun file(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))

    companion object {
        /** The store in the folder "ACache" under the context's cache dir. */
        fun get(ctx: Context): ACache = get(File(ctx.cacheDir, "ACache"))

        /** The store in that directory. */
        fun get(cacheDir: File): ACache = ACache(cacheDir)
    }
}
