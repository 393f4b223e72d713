package com.valrizo.userlib.bean

/**
 * State of the settings screen.
 */
data class SettingState(
    /**
     * 缓存大小
     */
    val cacheSize: String

)
