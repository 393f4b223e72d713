/*
 * Hosts two order list fragments, each created with its own title, behind a pair of tab TextViews
 * under a toolbar with a centred title and a back arrow. The first tab comes from the "index"
 * intent extra. Each tab click updates the selection state and calls addFragment, which adds a
 * fragment on first use and afterwards only hides and shows it.
 */
package com.wl.mall

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.valrizo.common.base.BaseActivity
import com.valrizo.common.util.ToolbarHelper

class OrderListActivity : BaseActivity(), View.OnClickListener {

    /**
     * Position 0 pairs with tv_01 and position 1 with tv_02, because index is used directly as a
     * position here.
     */
    private lateinit var fragments: ArrayList<Fragment>

    /**
     * Starts from the "index" extra, 0 when absent, and each tab click rewrites it.
     */
    private var index = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        initViews()
    }

    private fun initViews() {
        val toolbar: Toolbar = findViewById(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            // The default title is off so only the middle title from ToolbarHelper shows.
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        fragments = arrayListOf(
            OrderListFragment.newInstance("待发货"),
            OrderListFragment.newInstance("已发货")
        )
        ToolbarHelper.addMiddleTitle(this, "积分订单", Color.BLACK, toolbar)
        findViewById<TextView>(R.id.tv_01).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_02).setOnClickListener(this)
        intent?.let { index = it.getIntExtra("index", 0) }
        // Index 0 highlights tv_01 and any other value highlights tv_02.
        if (index == 0) {
            findViewById<TextView>(R.id.tv_01).isSelected = true
            addFragment(fragments[index])
        } else {
            findViewById<TextView>(R.id.tv_02).isSelected = true
            addFragment(fragments[index])
        }
    }

    /**
     * The tapped tab is selected and the other cleared before the matching fragment is shown.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_01 -> {
                v.isSelected = true
                findViewById<TextView>(R.id.tv_02).isSelected = false
                index = 0
                addFragment(fragments[index])
            }
            R.id.tv_02 -> {
                v.isSelected = true
                findViewById<TextView>(R.id.tv_01).isSelected = false
                index = 1
                addFragment(fragments[index])
            }
        }
    }

    /**
     * Reusing an already added instance keeps its loaded list. All fragments the manager holds are
     * hidden in the same transaction, so only the target stays visible.
     */
    private fun addFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        if (!fragment.isAdded) {
            transaction.add(R.id.id_container, fragment, fragment.javaClass.simpleName)
        }
        supportFragmentManager.fragments.forEach { transaction.hide(it) }
        transaction.show(fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes the activity, and super still runs.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
