/*
 * Shows a mixed list of user center entries, choosing a row layout from each entity's itemType.
 * Type 1 rows bind an icon and a label from the item. Type 0 rows use a second layout and bind
 * nothing.
 */
package com.valrizo.userlib.ui.center.adapter

import com.valrizo.userlib.R
import com.valrizo.userlib.bean.UserCenterItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.util.MultiTypeDelegate

class UserCenterAdapter : BaseQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

    init {
        // The header stays visible even while the empty view is shown.
        setHeaderAndEmpty(true)

        multiTypeDelegate = object : MultiTypeDelegate<MultiItemEntity>() {
            override fun getItemType(entity: MultiItemEntity): Int {
                return entity.itemType
            }
        }

        // Only types 1 and 0 have layouts registered; an entity with any other itemType has no
        // layout from this adapter.
        multiTypeDelegate
            .registerItemType(1, R.layout.user_recycler_item_center)
            .registerItemType(0, R.layout.user_recycler_item_center_type_2)

    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (item.itemType) {
            // The cast assumes every type 1 item is a UserCenterItem; any other type 1 entity
            // throws ClassCastException.
            1 -> {
                helper.setImageResource(R.id.iv_image, (item as UserCenterItem).resId)
                    .setText(R.id.tv_text, item.text)
            }
        }
    }
}
