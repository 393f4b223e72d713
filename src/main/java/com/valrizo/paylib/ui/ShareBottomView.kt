/*
 * Shows a bottom popup with five share targets in one grid row. setTradeId must be called before
 * any item is clicked, because every branch builds a link from tradeId. A click looks up the
 * item's label, runs the share action for that label, and then closes the popup. The first four
 * labels go through a Share2 builder with a fixed package and activity. The last one sends a text
 * request through the Alipay share SDK.
 */
package com.valrizo.paylib.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.share.sdk.openapi.APAPIFactory
import com.alipay.share.sdk.openapi.APMediaMessage
import com.alipay.share.sdk.openapi.APTextObject
import com.alipay.share.sdk.openapi.SendMessageToZFB
import com.valrizo.common.app.Constant
import com.valrizo.paylib.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.xpopup.core.BottomPopupView

/**
 * @desc 分享的弹窗
 */

class ShareBottomView : BottomPopupView, BaseQuickAdapter.OnItemClickListener {
    /**
     * This is lateinit, so reading it before setTradeId throws
     * UninitializedPropertyAccessException.
     */
    private  lateinit var tradeId: String
    private lateinit var adapter: BaseQuickAdapter<ShareItem, BaseViewHolder>
    override fun getImplLayoutId(): Int {
        return R.layout.pay_popup_share
    }


    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener { dismiss() }
        // The label strings here are also the keys in onItemClick, so renaming one means changing
        // its when branch too.
        var list=ArrayList<ShareItem>()
        list.add(ShareItem(R.drawable.pay_ic_share_1,"微信朋友"))
        list.add(ShareItem(R.drawable.pay_ic_share_2,"朋友圈"))
        list.add(ShareItem(R.drawable.pay_ic_share_3,"QQ好友"))
        list.add(ShareItem(R.drawable.pay_ic_share_4,"QQ空间"))
        list.add(ShareItem(R.drawable.pay_ic_share_5,"支付宝"))
        adapter=initAdapter()
        adapter.setNewData(list)
        // Five columns matches the five items, so all of them sit in one row.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager=
                GridLayoutManager(context,5)
        adapter.setOnItemClickListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter=adapter
    }

    constructor(context: Context) : super(context) {
    }

    /**
     * Returns this so the call can be chained, as in ShareBottomView(ctx).setTradeId(id) before
     * showing it.
     */
    fun setTradeId(tradeId: String) : ShareBottomView{
        this.tradeId=tradeId
        return this
    }
    /**
     * Reads the item from the field adapter, not the parameter. A position whose label matches no
     * branch falls to else and still dismisses.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val text=this.adapter.getItem(position)?.text
        when(text){
            "微信朋友"->{
                // The cast throws ClassCastException if the popup was built with a Context that is
                // not an Activity. The link is HOST followed directly by
                // share/index.html?tradeId=, so tradeId "T1" ends the link with tradeId=T1.
                Share2.Builder(context as Activity)
                        .setTitle("分享红包")
                        .setTextContent("${Constant.HOST}share/index.html?tradeId=$tradeId")
                        .setContentType("text/plain")
                        .setShareToComponent("com.tencent.mm",
                                "com.tencent.mm.ui.tools.ShareImgUI")
                        .build()
                        .shareBySystem()
            }
            "朋友圈"->{
                Share2.Builder(context as Activity)
                        .setTitle("分享红包")
                        .setTextContent("${Constant.HOST}share/index.html?tradeId=$tradeId")
                        .setContentType("text/plain")
                        .forcedUseSystemChooser(false)
                        .setShareToComponent("com.tencent.mm",
                                "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                        .build()
                        .shareBySystem()
            }
            "QQ好友"->{
                // This branch and the QQ空间 branch use the same package, activity and text, so both
                // give the same share.
                Share2.Builder(context as Activity)
                        .setTitle("分享红包")
                        .setTextContent("${Constant.HOST}share/index.html?tradeId=$tradeId")
                        .setContentType("text/plain")
                        .forcedUseSystemChooser(false)
                        .setShareToComponent("com.tencent.mobileqq",
                                "com.tencent.mobileqq.activity.JumpActivity")
                        .build()
                        .shareBySystem()
            }
            "QQ空间"->{
                Share2.Builder(context as Activity)
                        .setTitle("分享红包")
                        .setTextContent("${Constant.HOST}share/index.html?tradeId=$tradeId")
                        .setContentType("text/plain")
                        .forcedUseSystemChooser(false)
                        .setShareToComponent("com.tencent.mobileqq",
                                "com.tencent.mobileqq.activity.JumpActivity")
                        .build()
                        .shareBySystem()
            }
            "支付宝"->{
                    // Unlike the other branches, this one uses the application context.
                    val api = APAPIFactory.createZFBApi(context.applicationContext, "YOUR_ALIPAY_APP_ID", false)
                    val textObject = APTextObject()
                    textObject.text = "${Constant.HOST}share/index.html?tradeId=$tradeId"
                    val message = APMediaMessage()
                    message.mediaObject = textObject
                    val req =
                            SendMessageToZFB.Req()
                    req.message = message
                    api.sendReq(req)
            }
            else ->{

            }

        }
        // Runs after every click, including unmatched labels.
        dismiss()

    }
    /**
     * Binds each item's drawable to iv_image and its label to tv_text.
     */
    private fun  initAdapter() : BaseQuickAdapter<ShareItem, BaseViewHolder> {
        return object : BaseQuickAdapter<ShareItem, BaseViewHolder>(R.layout.pay_recycler_item_share)  {
            override fun convert(helper: BaseViewHolder, item: ShareItem) {
                helper.setImageResource(R.id.iv_image,item.resId).setText(R.id.tv_text,item.text)
            }
        }

        }
/**
 * resId is a drawable resource. text is both the shown label and the key that picks the share
 * action.
 */
data class ShareItem (val resId:Int,val text:String)

}
