package com.valrizo.common.util

import java.io.File
import java.util.Locale

object DataCleanManger {

    /** The total size of the files under these directories, e.g. "0B", "12.50KB", "3.20MB". */
    fun getFolderSizeFormat(vararg paths: String): String {
        val size = paths.sumOf { sizeOf(File(it)) }
        val units = arrayOf("KB", "MB", "GB")
        if (size < 1024) return "${size}B"
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit])
    }

    /** Deletes everything inside each directory, keeping the directories themselves. */
    fun cleanCustomCache(paths: Array<String>) {
        paths.forEach { path -> File(path).listFiles()?.forEach { it.deleteRecursively() } }
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
