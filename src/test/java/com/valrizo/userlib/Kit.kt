package com.valrizo.userlib

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.valrizo.common.cache.ACache
import com.valrizo.common.util.SPUtils
import com.wl.recycling.wxapi.WxData
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Accounts
import stubserver.StubServer
import stubserver.User
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** Test helpers for the user and payment parts: waiting for the server stand-in, screens, WeChat's answers. */
object Kit {
    private val phones = AtomicInteger((System.nanoTime() % 10_000_000).toInt())

    val app get() = RuntimeEnvironment.getApplication()

    /** A phone number no other test uses. */
    fun phone(): String = "137" + String.format("%08d", phones.incrementAndGet())

    /** Lets the main looper run (with the clock) until [cond] holds; the server answers on other threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitToast(text: String) = waitUntil("toast $text") { toast() == text }

    /** A user with a password, logged in as the login screen leaves it (token in ACache, profile in SP). */
    fun login(password: String = "123456"): User {
        val u = synchronized(StubServer) { Accounts.create(phone(), password) }
        ACache.get(app.cacheDir).put("token", Accounts.issueToken(u))
        SPUtils.getInstance().put("phoneNumber", u.phoneNumber)
        SPUtils.getInstance().put("nickName", u.nickName)
        return u
    }

    /** The next started activity of class [cls] (waiting for ARouter, which navigates asynchronously). */
    fun started(cls: Class<*>): Intent = started(cls.name)

    fun started(className: String): Intent {
        var found: Intent? = null
        waitUntil("start of $className") {
            while (found == null) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.className == className) found = next
            }
            found != null
        }
        return found!!
    }

    private val opened = ArrayList<ActivityController<*>>()

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).also { opened.add(it) }.setup().get()

    /** Ends the screens a test opened (their EventBus subscriptions go with them). */
    /** The device runs only the screen under test, as when the login screen is the app's only one. */
    fun onlyScreen() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { numActivities = 1 }))
    }

    fun token(): String? = ACache.get(app.cacheDir).getAsString("token")

    fun closeAll() {
        opened.reversed().forEach { c -> try { c.pause().stop().destroy() } catch (e: Exception) { } }
        opened.clear()
    }

    /** Opens the screen behind an ARouter path, as the app reaches it. */
    fun <T : Activity> route(path: String, cls: Class<T>, extras: Bundle? = null): T {
        ARouter.getInstance().build(path).with(extras).navigation()
        return open(cls, started(cls))
    }

    /** Opens the screen the last click started. */
    fun <T : Activity> next(cls: Class<T>): T = open(cls, started(cls))

    fun layout(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** The views on screen showing [text] (popups included). */
    fun texts(activity: Activity, text: String): List<TextView> {
        layout(activity)
        val out = ArrayList<TextView>()
        fun walk(v: View) {
            if (v is TextView && v.text.toString() == text && v.isShown) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun click(activity: Activity, text: String) {
        val views = texts(activity, text)
        if (views.isEmpty()) throw AssertionError("nothing shows \"$text\"")
        views.last().performClick()
    }

    /** The bound rows of a list (after laying the screen out). */
    fun rows(activity: Activity, rv: RecyclerView): List<View> {
        layout(activity)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun clickRow(activity: Activity, rv: RecyclerView, text: String) {
        val row = rows(activity, rv).firstOrNull { r -> rowText(r).contains(text) }
            ?: throw AssertionError("no row shows \"$text\"")
        row.performClick()
    }

    fun rowText(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { rowText(v.getChildAt(it)) }
        else -> ""
    }

    /** WeChat answers as WeChat does: it starts the app's entry activity with the SDK's Resp bundle. */
    fun wxAnswer(entry: Class<*>, resp: BaseResp): Intent {
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.targetClassName = entry.name
        args.token = "com.tencent.mm.openapi.token"
        args.content = "weixin://sendresp?appid=" + WxData.WEIXIN_APP_ID
        args.bundle = Bundle().also { resp.toBundle(it) }
        MMessageActV2.send(app, args)
        return started(entry).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    }

    /** Calls the server stand-in: outside actors (rider, machines) use its /stub/ endpoints. */
    fun post(path: String, body: JsonObject, token: String? = null): JsonObject {
        val c = URL("http://localhost:8090/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("token", it) }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val answer = JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
        if (answer.get("code").asInt != 200) throw AssertionError("$path: $answer")
        return answer
    }
}

/** A place as the device's geocoder answers it: province, city, district, street, first address line, adcode. */
fun place(lat: Double, lng: Double, province: String, city: String, district: String, street: String,
          line: String, adcode: String): Address = Address(Locale.CHINA).apply {
    latitude = lat; longitude = lng; adminArea = province; locality = city; subLocality = district
    thoroughfare = street; setAddressLine(0, line); countryName = "中国"
    extras = Bundle().apply { putString("adcode", adcode) }
}
