/*
 * Pairs a resource id with text as an entry for a multi-item adapter.
 */
package com.valrizo.userlib.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class UserCenterItem(val resId: Int, val text: String) : MultiItemEntity {
    /**
     * Constant 1, so every instance shares one view type.
     */
    override fun getItemType(): Int = 1
}
