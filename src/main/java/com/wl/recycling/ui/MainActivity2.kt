/*
 * Hosts the main screen under the router path /app/main, asks for the location permission group on
 * creation, and links the bottom navigation bar to the navigation host.
 */
package com.wl.recycling.ui

import android.os.Bundle
import com.valrizo.common.base.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wl.recycling.R
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI

@com.alibaba.android.arouter.facade.annotation.Route(path = "/app/main")
class MainActivity2 : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        // 定位权限
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .start()

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        //取消图标染色
        navView.itemIconTintList = null
        val navController = findNavController(R.id.nav_host_fragment)
        // Tapping a bottom item navigates to the destination with the same ID, and the highlighted
        // item follows the current destination.
        NavigationUI.setupWithNavController(navView, navController)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up is delegated to the nav controller, which returns false when there is nothing to pop.
        return findNavController(R.id.nav_host_fragment).navigateUp()
    }

}
