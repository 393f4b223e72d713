package com.wl.recycling.ui.notice.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.wl.recycling.R
import com.wl.recycling.bean.Notice

/**
 * @desc 我的通知适配器
 */
class NoticeAdapter : BaseQuickAdapter<Notice, BaseViewHolder>(
    R.layout.app_recycler_itme_notice
) {

    override fun convert(helper: BaseViewHolder, item: Notice) {
        helper.setText(R.id.tv_text, item.content)
            .setText(R.id.tv_time, item.createTime)

        // Any nonzero type sets the second notice icon and type 0 the first, so a recycled row
        // keeps no icon of another notice.
        if (item.type != 0) {
            helper.setImageResource(
                com.valrizo.common.R.id.iv_image,
                R.drawable.app_ic_notice_icon_2
            )
        } else {
            helper.setImageResource(
                com.valrizo.common.R.id.iv_image,
                R.drawable.app_ic_notice_icon_1
            )
        }

    }

}
