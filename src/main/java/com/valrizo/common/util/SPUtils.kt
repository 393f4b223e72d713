/*
 * Stores strings in the preferences file named after the package plus "_preferences"; getString
 * turns a missing key into the default, "" unless one is given.
 */
package com.valrizo.common.util

import android.content.Context
import android.content.SharedPreferences

/** The app's default SharedPreferences, reached without a Context (see Utils.init). */
class SPUtils private constructor(private val sp: SharedPreferences) {

    fun put(key: String, value: String?) {
        // apply saves in the background, while reads see the new value at once.
        sp.edit().putString(key, value).apply()
    }

    fun getString(key: String): String = getString(key, "")

    fun getString(key: String, defaultValue: String): String = sp.getString(key, defaultValue) ?: defaultValue

    companion object {
        fun getInstance(): SPUtils {
            val app = Utils.getApp()
            return SPUtils(app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE))
        }
    }
}
