/*
 * Wraps one image URL as a list item for a multi-type adapter.
 */
package com.valrizo.userlib.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class ErrorPutImage(
    val imageUrl: String
):MultiItemEntity {

    /**
     * Every instance reports item type 1.
     */
    override fun getItemType(): Int = 1
}
