/*
 * Holds one notice record: title, content, numeric type, deletion flag and timestamps.
 */
package com.wl.recycling.bean

data class Notice(
    val content: String,
    val createTime: String,
    val id: String,
    val isDelete: Boolean,
    val modifyTime: String,
    val title: String,
    val type: Int
)
