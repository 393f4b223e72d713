/*
 * Lets the user request an invoice for the orders whose ids arrive in the launching intent, with
 * the amount prefilled from the float extra totalMoney. The address is first loaded from the
 * ACache entry default_address, and any Address received through onEvent while the activity is
 * registered on EventBus replaces it. The invoice-type radio listener and applyCheck both write
 * into the shared map field. The apply button sends that map through viewModel.applyInvoice only
 * after applyCheck passes. Results observed on the applyInvoice LiveData either return to
 * SelectedOrderActivity or show a toast.
 */
package com.wl.recycling.ui.invoice

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.launcher.ARouter
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.bean.Address
import com.google.gson.Gson
import com.wl.recycling.R
import com.wl.recycling.factory.ViewModelFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ApplyInvoiceActivity : BaseActivity() {

    private lateinit var viewModel: InvoiceViewModel

    /**
     * Request body built up over the screen's life: invoiceType is put here by the radio listener,
     * and the other keys are put here by applyCheck on each tap.
     */
    private var map: HashMap<String, Any> = HashMap()

    /**
     * Order ids string from the intent, sent unchanged as tradeId.
     */
    private var ids = ""

    private var totalMoney = ""

    /**
     * Empty until an address is loaded from the cache or received in onEvent, and applyCheck
     * refuses to submit while it is empty.
     */
    private var addressId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_activity_apply_invoice)
        viewModel = ViewModelProviders.of(this, ViewModelFactory())[InvoiceViewModel::class.java]
        val ids = intent.getStringExtra("ids")
        val totalMoney = intent.getFloatExtra("totalMoney", 0.0f)
        // finish() does not leave onCreate, so initViews below still runs even when ids is
        // missing.
        if (ids.isNullOrEmpty()) {
            toast("数据异常")
            finish()
        } else {
            this.ids = ids
            // Display text with the 元 unit, so 12.5f becomes 12.5元. applyCheck only tests this
            // field for emptiness and does not put the amount into map.
            this.totalMoney = "${totalMoney}元"
            findViewById<EditText>(R.id.et_money).setText(this.totalMoney)
        }
        initViews()
    }

    private fun initViews() {
        val toolBar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolBar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "申请发票", Color.BLACK, toolBar)
        initInvoiceType()
        findViewById<Button>(R.id.btn_apply).setOnClickListener {
            if (applyCheck()) {
                //申请发票
                viewModel.applyInvoice(map)
            }
        }
        // The address screen is opened without a result callback, so a newly chosen address can
        // only reach this activity as an Address event handled by onEvent.
        findViewById<FrameLayout>(R.id.fl_address).setOnClickListener {
            //跳转选择地址
            ARouter.getInstance().build("/user/address").navigation()
        }
        initData()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again each time the user comes back from another screen, and EventBus
        // rejects a second register of the same subscriber, hence the check. Unregistering only in
        // onDestroy keeps events coming while the address screen is on top.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Delivered on the main thread, so the views can be set directly. It fills the same views and
     * addressId as the cache branch of initData and overrides whatever was shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(address: Address) {
        findViewById<FrameLayout>(R.id.fl_address).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
        findViewById<TextView>(R.id.tv_name).text = address.contactName
        findViewById<TextView>(R.id.tv_phone).text = address.phoneNumber
        findViewById<TextView>(R.id.tv_address).text = address.provName + address.cityName + address.distName + address.detailArea
        addressId = address.id
    }

    private fun initData() {
        val cache = ACache.get(this)
        // The cached value is the JSON of an Address, read back with Gson. When it is absent, only
        // the tip is shown and addressId stays empty.
        val str = cache.getAsString("default_address")
        if (str.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
        } else {
            val address = Gson().fromJson(str, Address::class.java)
            findViewById<FrameLayout>(R.id.fl_address).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
            findViewById<TextView>(R.id.tv_name).text = address.contactName
            findViewById<TextView>(R.id.tv_phone).text = address.phoneNumber
            findViewById<TextView>(R.id.tv_address).text = address.provName + address.cityName + address.distName + address.detailArea
            addressId = address.id
        }
        //申请开票状态
        viewModel.applyInvoice.observe(this, Observer {
            // Observed with this activity as owner, so results arrive only while it is at least
            // started.
            when (it) {
                is Result.Success -> {
                    toast("申请开票成功！")
                    val intent = Intent(this, SelectedOrderActivity::class.java)
                    // With CLEAR_TOP, an existing SelectedOrderActivity in the task is brought
                    // forward and the activities above it are removed. finish() also closes this
                    // screen when no such instance existed.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                is Result.Failure -> {
                    toast(it.msg)
                }
                is Result.Error -> toast("请求失败")
            }
        })
    }

    /**
     * 申请发票实体判断数据的合法性
     */
    private fun applyCheck(): Boolean {
        val money = findViewById<EditText>(R.id.et_money).text.toString()
        val top = findViewById<EditText>(R.id.et_top).text.toString()
        val taxNumber = findViewById<EditText>(R.id.et_tax_number).text.toString()
        val addressPhone = findViewById<EditText>(R.id.et_address_phone).text.toString()
        val bankAccount = findViewById<EditText>(R.id.et_bank_account).text.toString()
        val remarks = findViewById<EditText>(R.id.et_remarks).text.toString()
        return when {
            money.isEmpty() -> {
                toast("开票金额不能为空")
                false
            }
            // The tax number is required only while the group's first child is checked, chosen by
            // position rather than by label. The checks run in order, and the first failing one
            // shows its toast.
            findViewById<RadioGroup>(R.id.rg_checked).checkedRadioButtonId == findViewById<RadioGroup>(R.id.rg_checked).getChildAt(0).id && taxNumber.isEmpty() -> {
                toast("请您填写税号")
                false
            }
            top.isEmpty() -> {
                toast("请您填写发票抬头")
                false
            }
            addressId.isEmpty() -> {
                toast("请您填写收货地址")
                false
            }
            else -> {
                // map is a field kept across taps, so the optional keys of an earlier tap are
                // dropped first and a field emptied since then is not sent.
                map.keys.removeAll(listOf("invoiceNumber", "bankNumber", "markDesc", "invoiceDesc"))
                if (taxNumber.isNotEmpty()) {
                    map["invoiceNumber"] = taxNumber
                }
                map["invoiceName"] = top
                if (bankAccount.isNotEmpty()) {
                    map["bankNumber"] = bankAccount
                }
                if (remarks.isNotEmpty()) {
                    map["markDesc"] = remarks
                }
                if (addressPhone.isNotEmpty()) {
                    map["invoiceDesc"] = addressPhone
                }
                // tradeId and addressId are written on every passing check and overwrite the
                // previous tap's values.
                map["tradeId"] = ids
                map["addressId"] = addressId
                true
            }
        }
    }

    /**
     * 初始化发票类别 0个人 1企业
     */
    private fun initInvoiceType() {
        // invoiceType enters map only through this listener, which the check below runs once for
        // the 企业 button shown at start. A label containing 企业 gives 1 and one containing 个人
        // gives 0.
        findViewById<RadioGroup>(R.id.rg_checked).setOnCheckedChangeListener { _, checkId ->
            val checkCount = findViewById<RadioGroup>(R.id.rg_checked).childCount
            // Every child is scanned, but only the button whose id equals checkId changes
            // invoiceType and the tax-number row. Children that are not RadioButtons, or whose
            // labels contain neither word, are skipped.
            for (i in 0 until checkCount) {
                val view = findViewById<RadioGroup>(R.id.rg_checked).getChildAt(i)
                if (view is RadioButton) {
                    if (view.text.contains("企业")) {
                        if (view.id == checkId) {
                            map["invoiceType"] = 1
                            findViewById<TableRow>(R.id.tr_tax_number).visibility = View.VISIBLE
                        }
                    } else if (view.text.contains("个人")) {
                        if (view.id == checkId) {
                            map["invoiceType"] = 0
                            findViewById<TableRow>(R.id.tr_tax_number).visibility = View.GONE
                        }
                    }
                }
            }
        }
        // Must come after setOnCheckedChangeListener so that the listener runs for this initial
        // selection and invoiceType is already in map before any tap on apply.
        findViewById<RadioGroup>(R.id.rg_checked).check(R.id.rb_company)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the screen, and super is still called for every item.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
