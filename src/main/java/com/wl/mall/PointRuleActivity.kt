/*
 * Displays the point rules screen. onCreate builds the view model and loading popup, then sets up
 * the toolbar, registers the observer, shows the popup and requests the rules. The observer parses
 * a successful result into PointRuleBean and renders its HTML text, or toasts the failure message.
 */
package com.wl.mall

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.wl.mall.bean.PointRuleBean
import com.wl.mall.factory.ViewModelFactory

/**
 * 积分规则
 */
class PointRuleActivity : BaseActivity() {
    private lateinit var viewModel: MallViewModel
    //加载弹窗
    private lateinit var loadingView: LoadingPopupView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_rule)

        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MallViewModel::class.java)
        // Must be assigned before initViews runs, because initViews shows this lateinit popup and
        // the observer later dismisses it.
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }
        // 设置工具栏文字
        ToolbarHelper.addMiddleTitle(this, "积分规则", Color.BLACK, toolbar)
        
        // The observer is registered before the request starts, so the result from loadPointRule
        // is handled here.
        initEvent()
        loadingView.show()
        viewModel.loadPointRule()
    }

    private fun initEvent() {
        //积分规则
        viewModel.pointRule.observe(this, Observer {
            // Dismissed before checking the result, so the popup closes on both success and
            // failure.
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    // Gson maps the result data onto PointRuleBean; only configText is read from
                    // it.
                    val ruleBean = Gson().fromJson(it.data, PointRuleBean::class.java)
                    val view = findViewById<TextView>(R.id.tv_text)
                    // configText is treated as HTML markup, so its tags become styled text.
                    view.text = Html.fromHtml(ruleBean.configText)
                }
                is Result.Failure -> toast(it.msg)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // finish() closes the screen, and the call still falls through to the superclass
                // handler.
                finish()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
