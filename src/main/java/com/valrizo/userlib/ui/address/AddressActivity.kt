/*
 * Shows the user's addresses in a list and lets the user pick, edit, add or delete one. The screen
 * gets its AddressViewModel from ViewModelFactory, observes the list and delete results, and
 * reloads the list in onResume. This way it refreshes on first show and again after returning from
 * the edit screen. Picking or editing an address hands it to other screens through EventBus rather
 * than intent extras. Deletes go through the view model and trigger a reload on success.
 */
package com.valrizo.userlib.ui.address

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.valrizo.common.base.BaseActivity
import com.valrizo.common.bean.Result
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.bean.Address
import com.valrizo.userlib.factory.ViewModelFactory
import com.valrizo.userlib.ui.address.adapter.AddressAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.user_activity_address.*

import org.greenrobot.eventbus.EventBus

@Route(path = "/user/address")
class AddressActivity : BaseActivity(), BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener {
    /**
     * Set from the "choose" intent extra; it decides whether a tapped address is posted as a JSON
     * string or as the Address object.
     */
    private var isChoose: Boolean = false

    private lateinit var adapter: AddressAdapter
    private lateinit var viewModel: AddressViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_address)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(AddressViewModel::class.java)

        initViews()
    }

    private fun initViews() {
        // Without the extra the screen stays in plain management mode, since the default is false.
        intent?.let {
            isChoose = it.getBooleanExtra("choose", false)
        }
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "地址管理", Color.BLACK, toolbar)

        adapter = AddressAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.lib_shape_line_divider_transparent_1)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)

        adapter.run {
            onItemChildClickListener = this@AddressActivity
            onItemClickListener = this@AddressActivity
        }

        btn_add.setOnClickListener {
            Intent(this@AddressActivity, EditAddressActivity::class.java).apply {
                startActivity(this)
            }
        }
        // The observers are registered once here; the first fetch happens in onResume, which runs
        // after onCreate.
        initData()
    }

    private fun initData() {

        viewModel.addressList.observe(this, Observer<Result<String>> {
            if (it is Result.Success<String>) {
                // The list arrives as a JSON string and is parsed into Address objects here.
                // Calling setEmptyView after setNewData shows the empty layout when the parsed
                // list is empty.
                val data = Gson().fromJson<MutableList<Address>>(it.data,
                        object : TypeToken<List<Address>>() {}.type)
                adapter.setNewData(data)
                adapter.setEmptyView(R.layout.lib_layout_empty_view, recyclerView)
            } else if (it is Result.Failure) {
                toast(it.msg)
            }
        })
        viewModel.deleteAddress.observe(this, Observer<Result<Any>> {
            if (it is Result.Success<Any>) {
                toast("删除成功")
                // Reloading after a successful delete keeps the shown list in step with the
                // server.
                viewModel.getAddressList()

            } else if (it is Result.Failure) {
                toast(it.msg)
            }
        })

    }


    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val item = this.adapter.data[position]
        // Both modes post the tapped address and close the screen; only the payload type differs,
        // so EventBus delivers it to subscribers of String or of Address respectively.
        if (isChoose) {
            EventBus.getDefault().post(Gson().toJson(item))
            finish()
        } else {
            EventBus.getDefault().post(item)
            finish()
        }

    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        val item = this.adapter.data[position]
        when (view.id) {
            R.id.tv_edit   -> {
                // Posted sticky so that EditAddressActivity, which starts after this post, still
                // receives the address when it registers; the "location" extra of "1" goes with
                // it.
                EventBus.getDefault().postSticky(item)
                Intent(this, EditAddressActivity::class.java).apply {
                    putExtra("location", "1")
                    startActivity(this)
                }
            }
            R.id.tv_delete -> {
                // The result comes back through the deleteAddress observer set in initData.
                viewModel.deleteAddress(item.id)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first show and on every return, such as after adding or editing, so the list is
        // fetched again each time.
        viewModel.getAddressList()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


}
