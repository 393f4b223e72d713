/*
 * Shows any item in a single-text city-selection row by its toString() result, so items need a
 * readable toString.
 */
package com.valrizo.userlib.ui.address.adapter

import com.valrizo.userlib.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SelectCityAdapter : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.user_recycler_item_select_city, null) {
    override fun convert(helper: BaseViewHolder?, item: Any?) {
        helper?.setText(R.id.tv_text, item?.toString())
    }
}
