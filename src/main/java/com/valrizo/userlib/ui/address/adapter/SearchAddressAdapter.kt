/*
 * Binds each Address to a search-result row. The district name is the title and the joined full
 * address is the subtitle. The isDefault flag picks the row's icon and title colour.
 */
package com.valrizo.userlib.ui.address.adapter

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.Address
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SearchAddressAdapter : BaseQuickAdapter<Address, BaseViewHolder>(R.layout.user_recycler_item_search_address, null) {
    override fun convert(helper: BaseViewHolder, item: Address) {
        val address = item.provName + item.cityName + item.distName + item.detailArea
        helper.setText(R.id.tv_address, item.distName)
                .setText(R.id.tv_address_detail, address)

        // The default address gets the selected icon and the main colour, and every other address
        // gets the normal icon and black. Both branches set both values, so a recycled row never
        // keeps earlier styling.
        if (item.isDefault) {
            helper.setImageResource(R.id.iv_image, R.drawable.user_ic_search_address_select)
            helper.setTextColor(R.id.tv_address, ContextCompat.getColor(mContext, R.color.color_main))
        } else {
            helper.setImageResource(R.id.iv_image, R.drawable.user_ic_search_address_normal)
            helper.setTextColor(R.id.tv_address, Color.BLACK)
        }
    }

}
