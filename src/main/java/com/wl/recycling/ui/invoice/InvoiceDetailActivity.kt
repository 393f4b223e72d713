/*
 * Shows the details of one invoice. The activity reads an "id" extra from the launching intent,
 * shows a loading popup and asks InvoiceViewModel for that invoice. The observer set up in
 * initEvents dismisses the popup, then either parses the success payload with Gson into an
 * InvoiceBean and fills the text views, or toasts the failure message. onCreate must create the
 * popup and the view model before calling initViews, because initViews uses both of them.
 */
package com.wl.recycling.ui.invoice

import android.graphics.Color
import android.os.Bundle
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
import com.wl.recycling.R
import com.wl.recycling.bean.InvoiceBean
import com.wl.recycling.factory.ViewModelFactory

class InvoiceDetailActivity : BaseActivity() {

    /**
     * This popup is shown only when a request is sent, and it is dismissed by whatever result the
     * observer receives.
     */
    private lateinit var loadingPopupView: LoadingPopupView

    private lateinit var viewModel: InvoiceViewModel

    /**
     * Holds the invoice id from the intent extras; it stays empty, and no request is sent, when
     * the extra is missing or blank.
     */
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_invoice_detail)

        loadingPopupView = XPopup.Builder(this).asLoading()

        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(
            InvoiceViewModel::class.java)

        initViews()

    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        // 系统默认返回键
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)//设置返回箭头
        }
        ToolbarHelper.addMiddleTitle(this, "发票详情", Color.BLACK, toolbar)

        // When the intent has no extras, this block is skipped entirely and the check below
        // handles that case.
        intent?.extras?.apply {
            id = getString("id", "")
            if (id.length > 0) {
                loadingPopupView.show()
                viewModel.getInvoiceDetail(id)
            } else {
                toast("获取信息失败，请您返回重试")
            }

        }

        // Only for an intent with no extras at all; the block above toasts an empty id itself.
        if (intent?.extras == null) {
            toast("获取信息失败，请您返回重试")
        }

        initEvents()
    }

    private fun initEvents() {
        // Every emitted result dismisses the popup, including one that is neither Success nor
        // Failure, which then changes nothing else.
        viewModel.invoiceDetail.observe(this, Observer {
            loadingPopupView.dismiss()
            if (it is Result.Success) {
                // initData accepts a nullable bean, so a null parse result leaves the views
                // unchanged.
                initData(Gson().fromJson(it.data, InvoiceBean::class.java))
            } else if (it is Result.Failure) {
                toast(it.msg)
            }
        })
    }

    private fun initData(invoiceBean: InvoiceBean?) {
        invoiceBean?.apply {
            findViewById<TextView>(R.id.tv_money).text = "${moneyValue}元"
            // The type code 0 means a personal invoice; any other value, such as 1 or 2, is shown
            // as a company invoice.
            if (invoiceType == 0) {
                findViewById<TextView>(R.id.tv_type).text = "个人"
            } else {
                findViewById<TextView>(R.id.tv_type).text = "企业"
            }
            findViewById<TextView>(R.id.tv_top).text = "${invoiceName}"
            findViewById<TextView>(R.id.tv_tax_number).text = "${invoiceNumber}"
            findViewById<TextView>(R.id.tv_address_phone).text = "${invoiceDesc}"
            findViewById<TextView>(R.id.tv_bank_account).text = bankNumber
            findViewById<TextView>(R.id.tv_remarks).text = markDesc
            findViewById<TextView>(R.id.tv_apply_time).text = createTime
            findViewById<TextView>(R.id.tv_name).text = contactName
            findViewById<TextView>(R.id.tv_phone).text = phoneNumber
            // The four address parts are joined with no separator between them.
            findViewById<TextView>(R.id.tv_address).text =
                "${provName}${cityName}${distName}${detailArea}"

            // A blank express number leaves whatever text the layout already shows in tv_number.
            if (expressNumber.isNotEmpty()) {
                findViewById<TextView>(R.id.tv_number).text = expressNumber
            }
            findViewById<TextView>(R.id.tv_courier_company).text = compayName
        }
    }

    /**
     * The toolbar's back arrow closes this screen, and the event is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
