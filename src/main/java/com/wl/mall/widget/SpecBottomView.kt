/*
 * Bottom popup where the user picks goods specs and a quantity. setGoodsDetail must run before the
 * popup is created, because onCreate reads goodsDetail to fill in the image, the point price and
 * one spec row per entry. The plus and minus controls change the quantity text directly. Confirm
 * reads each row's FlowLayout selection back from the views, then passes the quantity and spec
 * string to the listener and dismisses.
 */
package com.wl.mall.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.widget.FlowLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.luck.picture.lib.tools.ToastManage
import com.lxj.xpopup.core.BottomPopupView
import com.wl.mall.R
import com.wl.mall.bean.GoodsDetail

class SpecBottomView(context: Context) : BottomPopupView(context), View.OnClickListener {
    private lateinit var adapter: BaseQuickAdapter<GoodsDetail.Spec, BaseViewHolder>
    /**
     * Set only through setGoodsDetail; if the caller skips that, reading it in onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var goodsDetail: GoodsDetail

    override fun getImplLayoutId(): Int {
        return R.layout.mall_popup_spec_choose
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_add).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cut).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
        Glide.with(context).load(goodsDetail.item.mainImage).into(findViewById<ImageView>(R.id.iv_image))
        // The price is shown in points, so a point value of 500 displays as 500积分.
        findViewById<TextView>(R.id.tv_price).text = "${goodsDetail.item.point}积分"
        adapter = initAdapter(goodsDetail.specs)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    }

    private fun initAdapter(specs: List<GoodsDetail.Spec>): BaseQuickAdapter<GoodsDetail.Spec, BaseViewHolder> {
        return object :
            BaseQuickAdapter<GoodsDetail.Spec, BaseViewHolder>(R.layout.mall_recycler_item_spec, specs) {
            /**
             * Each row shows the spec name and turns its vals into selectable items in the
             * FlowLayout. The selection lives only in that view, so onClick reads it from the
             * views, not from the data list.
             */
            override fun convert(helper: BaseViewHolder, item: GoodsDetail.Spec) {
                helper.setText(R.id.tv_01, item.name)
                val color = ContextCompat.getColorStateList(
                    context,
                    R.drawable.mall_selector_spec_flow_text_color
                )
                val layout = helper.getView<FlowLayout>(R.id.fLayout)
                layout.setSelect(true)
                layout.setTextViewFormat(
                    item.vals,
                    color,
                    R.drawable.mall_shape_spec_item_bg
                )
            }

        }
    }

    /**
     * Returns this so the call can be chained with setListener before the popup is shown.
     */
    fun setGoodsDetail(goodsDetail: GoodsDetail): SpecBottomView {
        this.goodsDetail = goodsDetail
        return this
    }


    fun setNum(num: String) {
        findViewById<TextView>(R.id.tv_num).text = num
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_add -> {
                // The quantity exists only as the tv_num text, so it is parsed on each click; text
                // that is not an integer makes toInt throw NumberFormatException.
                var num = findViewById<TextView>(R.id.tv_num).text.toString().toInt()
                findViewById<TextView>(R.id.tv_num).text = (++num).toString()
            }
            R.id.tv_cut -> {
                var num = findViewById<TextView>(R.id.tv_num).text.toString().toInt()
                // Decrements only while the result stays at least 1: 3 becomes 2, 2 becomes 1, and
                // 1 stays 1.
                if (num - 1 > 0)
                    findViewById<TextView>(R.id.tv_num).text = (--num).toString()
            }
            R.id.btn_confirm -> {
                // Collects "name:value" of every spec row, comma separated
                var spec = ""
                // Walks the row views currently attached to the RecyclerView, not the adapter's
                // data list.
                for (i in 0 until findViewById<RecyclerView>(R.id.recyclerView).childCount) {
                    val view =
                        this.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(i)
                    val selected = view.findViewById<FlowLayout>(R.id.fLayout).itemSelected
                    val name = view.findViewById<TextView>(R.id.tv_01).text.toString()
                    // If any row has nothing chosen, a toast is shown and the method returns, so
                    // the listener is not called and the popup stays open.
                    if (TextUtils.isEmpty(selected)) {
                        ToastManage.s(context, "请您选择商品规格")
                        return
                    } else {
                        spec += "$name:${selected}"
                        spec += ","
                    }
                }
                // Drops the trailing comma, so "Color:Red,Size:L," becomes "Color:Red,Size:L";
                // with no rows the string stays empty and is passed on as is.
                if (spec.isNotEmpty()) {
                    spec = spec.substring(0, spec.length - 1)
                }
                // If no listener is set, the choice is dropped but the popup still closes.
                listener?.choose(findViewById<TextView>(R.id.tv_num).text.toString(), spec)
                dismiss()
            }
        }
    }

    /**
     * 选择规格监听
     */
    fun setListener(listener: OnSpecChooseListener): SpecBottomView {
        this.listener = listener
        return this
    }

    private var listener: OnSpecChooseListener? = null

    interface OnSpecChooseListener {
        fun choose(num: String, spec: String)
    }
}
