/*
 * Lists the cities from the user_cities string array and returns the tapped one to the caller. A
 * tap sets result code 200 with the city name under "city" and finishes; leaving by the up arrow
 * or back keeps the default cancelled result.
 */
package com.valrizo.userlib.ui.address

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R
import com.valrizo.userlib.ui.address.adapter.SelectCityAdapter

/**
 * 选择城市：点击的城市以 "city" 随结果码 200 返回
 */
class SelectCityActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_select_city)
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            // The toolbar's own title is hidden so only the centred one shows.
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "选择城市", Color.BLACK, toolbar)

        val adapter = SelectCityAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        // The adapter takes a list of Any, so the strings are copied into a mutable list of Any;
        // an item is turned back into text with toString.
        adapter.setNewData(resources.getStringArray(R.array.user_cities).toMutableList<Any>())
        // Callers must check for code 200 rather than RESULT_OK, which is -1.
        adapter.setOnItemClickListener { _, _, position ->
            setResult(200, Intent().putExtra("city", adapter.getItem(position).toString()))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
