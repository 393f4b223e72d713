/*
 * Bottom popup that collects an order rating and comment, then hands them to a registered listener
 * as a map. onCreate wires the cancel icon, the commit button and four preset text views to
 * onClick. Commit sends the rating bar value plus any typed text. Each preset sends the rating
 * with that view's own label as the content. Every submitting path calls the listener, if one is
 * set, and then dismisses the popup.
 */
package com.wl.recycling.ui.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRatingBar

import com.lxj.xpopup.core.BottomPopupView
import com.wl.recycling.R

class CommentView(context: Context) : BottomPopupView(context), View.OnClickListener {
    private var listener: OnCommentListener? = null
    /**
     * This one map is shared by every submit path and lives as long as the popup. "commentValue"
     * holds the rating bar's rating and "commentContent" holds the optional text.
     */
    private var map = HashMap<String, Any>()

    override fun getImplLayoutId(): Int {
        return R.layout.app_bottom_popup_comment
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)
        findViewById<Button>(R.id.btn_commit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_01).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_02).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_03).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_04).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_cancel -> {
                dismiss()
            }
            R.id.btn_commit -> {
                map.put("commentValue", findViewById<AppCompatRatingBar>(R.id.ratingBar).rating)
                val content = findViewById<EditText>(R.id.et_text).text.toString()
                // Empty input leaves commentContent out of the map instead of putting an empty
                // string in it.
                if (!TextUtils.isEmpty(content)) {
                    map.put("commentContent", content)
                }
                listener?.comment(map)
                dismiss()
            }

            // Preset replies submit at once, with no need to press commit: the tapped view's label
            // becomes the comment text.
            R.id.tv_01 -> {
                map.put("commentValue", findViewById<AppCompatRatingBar>(R.id.ratingBar).rating)
                map.put("commentContent", findViewById<TextView>(R.id.tv_01).text.toString())
                listener?.comment(map)
                dismiss()
            }

            R.id.tv_02 -> {
                map.put("commentValue", findViewById<AppCompatRatingBar>(R.id.ratingBar).rating)
                map.put("commentContent", findViewById<TextView>(R.id.tv_02).text.toString())
                listener?.comment(map)
                dismiss()
            }

            R.id.tv_03 -> {
                map.put("commentValue", findViewById<AppCompatRatingBar>(R.id.ratingBar).rating)
                map.put("commentContent", findViewById<TextView>(R.id.tv_03).text.toString())
                listener?.comment(map)
                dismiss()
            }

            R.id.tv_04 -> {
                map.put("commentValue", findViewById<AppCompatRatingBar>(R.id.ratingBar).rating)
                map.put("commentContent", findViewById<TextView>(R.id.tv_04).text.toString())
                listener?.comment(map)
                dismiss()
            }
        }
    }

    /**
     * Returns this so the call can be chained after construction. Because listener starts as null,
     * submitting before this is called only dismisses the popup.
     */
    fun setOnCommentListener(listener: OnCommentListener): CommentView {
        this.listener = listener
        return this
    }

    interface OnCommentListener {
        fun comment(map: HashMap<String, Any>)
    }
}
