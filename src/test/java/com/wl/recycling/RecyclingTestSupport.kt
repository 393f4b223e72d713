package com.wl.recycling

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.SPUtils
import com.wl.recycling.ui.MainActivity2
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Accounts
import stubserver.Address
import stubserver.Addresses
import stubserver.StubServer
import stubserver.User
import java.net.HttpURLConnection
import java.net.URL

/** Helpers of the recycling tests: the device, a signed-in user, the outside actors, the screen. */
object Rec {
    const val LAT = 39.983
    const val LNG = 116.316
    private var phones = 0
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The device: location granted, a network fix at (LAT, LNG) and its place from the geocoder. */
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = LAT; longitude = LNG; time = System.currentTimeMillis()
        })
        DeviceGeocoder.places.clear()
        DeviceGeocoder.places.add(android.location.Address(java.util.Locale.CHINA).apply {
            countryName = "中国"; adminArea = "北京市"; locality = "北京市"; subLocality = "海淀区"
            thoroughfare = "中关村大街"; setAddressLine(0, "北京市海淀区中关村大街27号")
        })
    }

    /** A fresh user with one saved address near (LAT, LNG), signed in on the device. */
    fun login(): Pair<User, String> = synchronized(StubServer) {
        val u = Accounts.create("137%08d".format(System.nanoTime() % 100000000 + phones++))
        val token = Accounts.issueToken(u)
        Addresses.list.add(Address(StubServer.nextId().toString(), u.id, provName = "北京市", cityName = "北京市",
            distName = "海淀区", distCode = "110108", detailArea = "中关村大街27号", contactName = "王五",
            phoneNumber = u.phoneNumber, latitude = LAT, longitude = LNG))
        ACache.get(app.cacheDir).put("token", token)
        SPUtils.getInstance().put("phoneNumber", u.phoneNumber)
        u to token
    }

    fun address(u: User): Address = Addresses.list.first { it.userId == u.id }

    /** A call to the server as another actor makes it (the rider, the payment service, the operator, earlier visits). */
    fun api(path: String, token: String?, json: String = "{}"): JsonElement {
        val c = URL("http://localhost:${StubServer.PORT}/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("token", token)
        c.outputStream.use { it.write(json.toByteArray()) }
        val env = JsonParser.parseString(c.inputStream.readBytes().toString(Charsets.UTF_8)).asJsonObject
        assertEquals(env.toString(), 200, env.get("code").asInt)
        return env.get("data")
    }

    /** An order the user placed on an earlier visit, moved along by the rider up to [upTo] (0, 10, 20, 30). */
    fun order(u: User, token: String, upTo: Int = 0): String {
        val id = api("Trade/CreateTrade", token, """{"addressId":"${address(u).id}"}""").asString
        if (upTo >= 10) api("stub/rider/accept", null, """{"id":"$id","riderId":"7001"}""")
        if (upTo >= 20) api("stub/rider/arrive", null, """{"id":"$id"}""")
        if (upTo >= 30) api("stub/rider/weigh", null,
            """{"id":"$id","weight":10,"items":[{"name":"纸板","count":3},{"name":"塑料瓶","count":5}]}""")
        return id
    }

    /** The user pays a weighed order by Alipay (optionally with a coupon) and the payment service reports it. */
    fun paid(u: User, token: String, couponId: String? = null): String {
        val id = order(u, token, 30)
        val c = if (couponId == null) "" else ""","couponId":"$couponId""""
        val total = api("Trade/UserGetPredictPay", token, """{"id":"$id"$c}""").asJsonObject.get("totalPrice").asFloat
        api("Trade/UserCreatePredictPay", token, """{"id":"$id","totalMoney":$total,"payType":0}""")
        api("stub/pay/notify", null, """{"id":"$id","amount":$total}""")
        return id
    }

    /** Runs the main looper until [cond] holds (the server answers on other threads). */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts the activity the app asked for last, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(): T {
        val intent = nextIntent()
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun nextName(): String? = shadowOf(app).nextStartedActivity?.component?.className

    fun nextIntent(): Intent {
        waitFor("an activity started") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** The launcher activity of the manifest on the device, started as the home screen starts it. */
    fun launcher(): MainActivity2 {
        device()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(MainActivity2::class.java.name, component.name)
        return Robolectric.buildActivity(MainActivity2::class.java, intent.setClassName(app, component.name)).setup().get()
    }

    /** Taps the bottom tab [itemId] and answers the fragment it shows. */
    fun tab(main: MainActivity2, itemId: Int): Fragment {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = itemId
        val destination = main.findNavController(R.id.nav_host_fragment).currentDestination as FragmentNavigator.Destination
        assertEquals(itemId, destination.id)
        waitFor("tab") { shown(main)?.let { it.isResumed && it.javaClass.name == destination.className } == true }
        return shown(main)!!
    }

    fun shown(main: MainActivity2): Fragment? =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment

    /** Taps the row of the user centre tab that shows [label] (a menu entry). */
    fun centerItem(main: MainActivity2, label: String) {
        val rv = tab(main, R.id.navigation_user_center).requireView() as RecyclerView
        val adapter = rv.adapter!!
        val pos = (0 until adapter.itemCount).first { p ->
            rv.scrollToPosition(p); waitFor { rv.findViewHolderForAdapterPosition(p) != null }
            texts(rv.findViewHolderForAdapterPosition(p)!!.itemView).contains(label)
        }
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    /**
     * Selects tab [tab] of a tabbed list screen and answers its list once loaded: refreshed, laid out, and the next
     * page its load-more row asked for answered too (a page reply that comes after a new refresh replaces the rows).
     */
    fun list(a: FragmentActivity, tab: Int): RecyclerView {
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        val f = (a.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentPagerAdapter).getItem(tab)
        waitFor("list of tab $tab") { f.isResumed && f.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing == false &&
            f.requireView().findViewById<RecyclerView>(R.id.recyclerView).let { rv ->
                !rv.isLayoutRequested && !rv.hasPendingAdapterUpdates() &&
                    (rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)?.itemView as? TextView)?.text?.toString() != "正在加载..."
            }
        }
        return f.requireView().findViewById(R.id.recyclerView)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> data(rv: RecyclerView): List<T> = (rv.adapter as BaseQuickAdapter<T, *>).data

    /** The first view of type [T] under [root]. */
    inline fun <reified T : View> find(root: View): T? = find(root, T::class.java)

    fun <T : View> find(root: View, type: Class<T>): T? = if (type.isInstance(root)) type.cast(root)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).filter { v.getChildAt(it).visibility == View.VISIBLE }.flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen(a: Activity): List<String> = texts(a.window.decorView)

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun row(rv: RecyclerView, position: Int): View {
        // A row whose position is still pending ignores its click.
        waitFor("row $position") { rv.findViewHolderForAdapterPosition(position)?.adapterPosition == position }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Waits for a toast with [text]; later checks then see only newer toasts. */
    fun assertToast(text: String) {
        waitFor("toast $text") { ShadowToast.showedToast(text) }
        ShadowToast.reset()
    }

    fun assertShows(a: Activity, vararg text: String) =
        text.forEach { t -> waitFor("\"$t\" on screen") { screen(a).any { it.contains(t) } } }

    fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Scrolls [rv] to its load-more row and answers that row once it says [text]. */
    fun loadRow(rv: RecyclerView, text: String): TextView {
        val last = { rv.adapter!!.itemCount - 1 }
        waitFor("load-more row \"$text\"") {
            rv.scrollToPosition(last())
            rv.findViewHolderForAdapterPosition(last())?.takeIf { it.adapterPosition == last() }
                ?.let { (it.itemView as TextView).text.toString() == text } == true
        }
        return rv.findViewHolderForAdapterPosition(last())!!.itemView as TextView
    }

    /** Page 2 of a list of 11 fails while the session is away; its row retries it once the session is back. */
    fun pageRetried(rv: RecyclerView) {
        waitFor("page 1") { data<Any>(rv).size == 10 }
        val cache = ACache.get(app.cacheDir)
        val token = cache.getAsString("token")!!
        cache.remove("token")
        val row = loadRow(rv, "加载失败，点击重试")
        cache.put("token", token)
        row.performClick()
        loadRow(rv, "没有更多数据")
        assertEquals(11, data<Any>(rv).size)
    }
}
