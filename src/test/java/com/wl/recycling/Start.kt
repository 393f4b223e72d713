package com.wl.recycling

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (README): the server stand-in, then the launcher as a user opens it; prints what the
 * screen shows once the server has answered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class Start {

    @Test
    fun start() {
        val main = Rec.launcher()
        // The start tab fills its nearest-machine card once the location and the server have answered.
        runCatching { Rec.waitFor { main.findViewById<TextView>(R.id.tv_device_num).text.isNotEmpty() } }
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        println("Tab: " + nav.menu.findItem(nav.selectedItemId).title)
        show(main.window.decorView, 0)
    }

    private fun show(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }
        if (id != null || text != null) println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { ": $it" } ?: ""))
        if (v is ViewGroup) (0 until v.childCount).forEach { show(v.getChildAt(it), depth + 1) }
    }
}
