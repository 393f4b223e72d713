/*
 * Video row in the same multi-type list, identified by item type 2.
 */
package com.valrizo.userlib.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class ErrorPutVideo(val videoUrl: String) : MultiItemEntity{
    override fun getItemType(): Int {
        return 2
    }
}
