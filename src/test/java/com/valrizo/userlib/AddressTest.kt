/*
 * Drives the address screens under Robolectric against the stub server, with a shadowed device
 * geocoder and a faked GPS fix. Each test builds its data through Kit.login and the stub's
 * Addresses list. It reaches screens by ARouter path with Kit.route, or through clicks with
 * Kit.next, and waits on the main looper with Kit.waitUntil. It then checks both the rows shown
 * and the server-side records. Whatever the screens hand back over EventBus lands in posted,
 * because the test instance registers itself in device and unregisters in close.
 */
package com.valrizo.userlib

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrizo.userlib.bean.Address
import com.valrizo.userlib.ui.address.AddressActivity
import com.valrizo.userlib.ui.address.EditAddressActivity
import com.valrizo.userlib.ui.address.MapActivity
import com.valrizo.userlib.ui.address.SearchAddressActivity
import com.valrizo.userlib.ui.address.SelectCityActivity
import com.wl.recycling.DeviceGeocoder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Addresses
import stubserver.StubServer
import stubserver.User

/** The address list, adding / editing an address with the map picker, address search and city. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class AddressTest {
    /**
     * Collects every EventBus post this instance receives, in order. Tests read posted.single() or
     * posted.last(), so an unexpected extra post makes them fail.
     */
    private val posted = ArrayList<Any>()
    private val gps = LocationManager.GPS_PROVIDER

    /**
     * Receives the Address object posted when a row is tapped on the list or search screen in its
     * plain mode.
     */
    @Subscribe
    fun onEvent(address: Address) {
        posted.add(address)
    }

    /**
     * Receives the JSON string posted when a row is tapped in choose mode. The test checks that
     * string for its detailArea field.
     */
    @Subscribe
    fun onEvent(json: String) {
        posted.add(json)
    }

    @Before
    fun device() {
        // Grants the location, phone-state and storage permissions up front, so the screens'
        // permission checks pass without a dialog.
        shadowOf(Kit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val lm = shadowOf(Kit.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(gps, true)
        // The GPS fix uses the same coordinates as the one geocoder place seeded below. The map
        // and search screens are expected to show that place's first address line.
        lm.setLastKnownLocation(gps, Location(gps).apply { latitude = 39.908; longitude = 116.397; accuracy = 10f })
        // DeviceGeocoder.places is shared across tests, so it is cleared before seeding here and
        // again in close.
        DeviceGeocoder.places.clear()
        DeviceGeocoder.places.add(place(39.908, 116.397, "北京市", "北京市", "东城区", "东长安街", "东长安街1号", "110101"))
        // Registering this instance is what routes the screens' EventBus posts into posted.
        EventBus.getDefault().register(this)
    }

    @After
    fun close() {
        // Unregistering and closing every opened screen keeps one test's subscribers and
        // activities out of the next test.
        DeviceGeocoder.places.clear()
        EventBus.getDefault().unregister(this)
        Kit.closeAll()
    }

    /**
     * Creates a server-side address for u with a fresh id from StubServer.nextId and appends it to
     * Addresses.list, so the list screen loads it on its next fetch. The returned record is the
     * very object the list holds.
     */
    private fun saved(u: User, district: String, detail: String) = stubserver.Address(StubServer.nextId().toString(), u.id,
        provName = "北京市", cityName = "北京市", distName = district, detailArea = detail, contactName = "张三",
        phoneNumber = u.phoneNumber).also { Addresses.list.add(it) }

    private fun list(a: android.app.Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * True when any bound row's joined text contains text. Rows are read after a forced layout, so
     * only rows the RecyclerView has actually bound are counted.
     */
    private fun shows(a: android.app.Activity, text: String) = Kit.rows(a, list(a)).any { Kit.rowText(it).contains(text) }

    @Test
    fun listDeletesAndHandsOnTheTappedAddress() {
        val u = Kit.login()
        saved(u, "海淀区", "中关村大街1号")
        val gone = saved(u, "朝阳区", "望京街10号")
        val a = Kit.route("/user/address", AddressActivity::class.java)
        Kit.waitUntil("addresses") { shows(a, "望京街10号") && shows(a, "中关村大街1号") }

        // Deleting through the row's own delete view must toast success and drop the record from
        // the server list. After that, the row has to disappear once the list reloads.
        Kit.rows(a, list(a)).first { Kit.rowText(it).contains("望京街10号") }.findViewById<View>(R.id.tv_delete).performClick()
        Kit.waitToast("删除成功")
        assertTrue(Addresses.list.none { it.id == gone.id })
        Kit.waitUntil("list without it") { !shows(a, "望京街10号") }

        // In plain mode a row tap posts the Address object and finishes the screen, so posted
        // holds exactly that one event.
        Kit.clickRow(a, list(a), "中关村大街1号")
        assertEquals("中关村大街1号", (posted.single() as Address).detailArea)
        assertTrue(a.isFinishing)

        // With the choose extra set, the same tap instead posts the address as a JSON string.
        val choose = Kit.route("/user/address", AddressActivity::class.java, Bundle().apply { putBoolean("choose", true) })
        Kit.waitUntil("addresses") { shows(choose, "中关村大街1号") }
        Kit.clickRow(choose, list(choose), "中关村大街1号")
        assertTrue((posted.last() as String).contains("\"detailArea\":\"中关村大街1号\""))
    }

    @Test
    fun addsAnAddressPickedOnTheMapThenEditsIt() {
        val u = Kit.login()
        val a = Kit.route("/user/address", AddressActivity::class.java)
        // Add opens the edit screen, and its location icon opens the map. Tapping the nearby place
        // fills the area as province, city and district joined together, and fills the detail with
        // the first address line.
        a.findViewById<View>(R.id.btn_add).performClick()
        val e = Kit.next(EditAddressActivity::class.java)
        e.findViewById<View>(R.id.iv_location).performClick()
        val map = Kit.next(MapActivity::class.java)
        Kit.waitUntil("places near the device") { shows(map, "东长安街1号") }
        Kit.clickRow(map, list(map), "东长安街1号")
        assertEquals("北京市北京市东城区", e.findViewById<EditText>(R.id.et_address).text.toString())
        assertEquals("东长安街1号", e.findViewById<EditText>(R.id.et_address_detail).text.toString())

        e.findViewById<EditText>(R.id.et_name).setText("赵六")
        // A seven-digit phone is refused with a toast before anything is saved. The eleven-digit
        // one set next lets the add go through.
        e.findViewById<EditText>(R.id.et_phone).setText("1380000")
        e.findViewById<View>(R.id.btn_conform).performClick()
        assertEquals("请您提供有效的手机号", Kit.toast())
        e.findViewById<EditText>(R.id.et_phone).setText("13800000009")
        e.findViewById<View>(R.id.btn_conform).performClick()
        Kit.waitToast("添加地址成功！")
        val added = Addresses.list.single { it.userId == u.id }
        // For the geocoder adcode 110101, the stored record must hold 110101 as the district code
        // and 110100 as the city code.
        assertEquals(listOf("北京市", "东城区", "110101", "110100"), listOf(added.provName, added.distName, added.distCode, added.cityCode))

        // Editing without a new place keeps the area, though the network now places the device in 苏州.
        val net = LocationManager.NETWORK_PROVIDER
        shadowOf(Kit.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply { setProviderEnabled(net, true) }
            .setLastKnownLocation(net, Location(net).apply { latitude = 31.3; longitude = 120.6; accuracy = 10f })
        // Inserting at index 0 puts the new place ahead of the original one in the geocoder's
        // answers.
        DeviceGeocoder.places.add(0, place(31.3, 120.6, "江苏省", "苏州市", "姑苏区", "人民路", "人民路1号", "320508"))
        // Closing everything and routing afresh makes the list fetch the server record again.
        Kit.closeAll()
        val a2 = Kit.route("/user/address", AddressActivity::class.java)
        Kit.waitUntil("address") { shows(a2, "东长安街1号") }
        Kit.rows(a2, list(a2)).first().findViewById<View>(R.id.tv_edit).performClick()
        val edit = Kit.next(EditAddressActivity::class.java)
        // Idling the main looper lets any location or geocoder callback the edit screen started
        // run before its fields are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("赵六", "北京市北京市东城区"), listOf(R.id.et_name, R.id.et_address).map { edit.findViewById<EditText>(it).text.toString() })
        edit.findViewById<EditText>(R.id.et_name).setText("赵七")
        edit.findViewById<View>(R.id.btn_conform).performClick()
        Kit.waitToast("修改地址成功！")
        // added is the server's own record object, so the saved edit shows on it directly. The
        // province and district code keep their first values.
        assertEquals(listOf("赵七", "北京市", "110101"), listOf(added.contactName, added.provName, added.distCode))

        a2.findViewById<View>(R.id.btn_add).performClick()
        // A fresh add after an edit must open with empty fields, not the contact just edited.
        assertEquals("", Kit.next(EditAddressActivity::class.java).findViewById<EditText>(R.id.et_name).text.toString())
    }

    @Test
    fun mapLeftBeforeAFixStopsLocating() {
        val lm = shadowOf(Kit.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // With no last known fix, the map screen has to request location updates. Closing it
        // before any fix arrives must remove its listener.
        lm.setLastKnownLocation(gps, null)
        Kit.open(MapActivity::class.java)
        Kit.waitUntil("locating") { lm.getLocationUpdateListeners().isNotEmpty() }
        Kit.closeAll()
        assertTrue(lm.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun searchFiltersSavedAddressesAndPicksACity() {
        val u = Kit.login()
        saved(u, "海淀区", "中关村大街1号")
        saved(u, "朝阳区", "望京街10号")
        // Before any query, the search screen shows the device's first address line in tv_address
        // and lists the saved addresses.
        val s = Kit.route("/user/address/search", SearchAddressActivity::class.java)
        Kit.waitUntil("location and addresses") {
            s.findViewById<TextView>(R.id.tv_address).text.toString() == "东长安街1号" && shows(s, "中关村大街1号")
        }

        // Typing a query must narrow the rows to the saved address that matches it.
        s.findViewById<EditText>(R.id.et_text).setText("望京")
        Kit.waitUntil("search result") { !shows(s, "中关村大街1号") && shows(s, "望京街10号") }

        s.findViewById<View>(R.id.tv_city).performClick()
        // The city picker is started for a result. The test opens it by hand from the recorded
        // intent, then feeds its result code and intent back with receiveResult.
        val pick = shadowOf(s).nextStartedActivityForResult
        val city = Kit.open(SelectCityActivity::class.java, pick.intent)
        Kit.clickRow(city, list(city), "上海市")
        shadowOf(s).receiveResult(pick.intent, shadowOf(city).resultCode, shadowOf(city).resultIntent)
        assertEquals("上海市", s.findViewById<TextView>(R.id.tv_city).text.toString())

        // A tap on a search row posts the Address object, as the list does in plain mode.
        Kit.clickRow(s, list(s), "望京街10号")
        assertEquals("望京街10号", (posted.single() as Address).detailArea)
    }
}
