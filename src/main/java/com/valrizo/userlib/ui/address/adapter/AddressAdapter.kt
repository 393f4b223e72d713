/*
 * Binds each Address to an address-list row, showing the joined full address, the contact name and
 * the phone number.
 */
package com.valrizo.userlib.ui.address.adapter

import com.valrizo.userlib.R
import com.valrizo.userlib.bean.Address
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AddressAdapter : BaseQuickAdapter<Address, BaseViewHolder>(R.layout.user_recycler_item_address_list, null) {
    override fun convert(helper: BaseViewHolder, item: Address) {
        // The parts are joined with no separator between province, city, district and detail.
        val address = item.provName + item.cityName + item.distName + item.detailArea
        helper.setText(R.id.tv_address, address)
                .setText(R.id.tv_name, item.contactName)
                .setText(R.id.tv_phone, item.phoneNumber)

        // Taps on the edit and delete views go to the adapter's item-child click listener, not the
        // row click.
        helper.addOnClickListener(R.id.tv_edit)
        helper.addOnClickListener(R.id.tv_delete);
    }
}
