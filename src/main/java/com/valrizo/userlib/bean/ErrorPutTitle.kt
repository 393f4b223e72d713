/*
 * Row model for a multi-type list adapter, where a title row reports item type 0.
 */
package com.valrizo.userlib.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class ErrorPutTitle(var title: String) : MultiItemEntity{
    override fun getItemType(): Int {
        return 0
    }
}
