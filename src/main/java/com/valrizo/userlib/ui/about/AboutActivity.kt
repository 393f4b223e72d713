/*
 * Shows the about screen: a toolbar with a centred title and an up arrow, and the app name
 * followed by the installed version name.
 */
package com.valrizo.userlib.ui.about

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.valrizo.common.base.BaseActivity
import com.valrizo.common.util.ToolbarHelper
import com.valrizo.userlib.R

/**
 * 关于我们：应用名称与版本
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_about)
        val toolbar = findViewById<Toolbar>(R.id.id_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            // The built-in title is hidden so only the centred title from ToolbarHelper shows.
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }
        ToolbarHelper.addMiddleTitle(this, "关于我们", Color.BLACK, toolbar)
        // This package's own versionName, shown after the app name, as in "Name v1.2".
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_version).text = "${getString(R.string.app_name)} v$versionName"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
