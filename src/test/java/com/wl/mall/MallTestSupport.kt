package com.wl.mall

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.JsonElement
import com.valrizo.common.cache.ACache
import com.wl.recycling.Rec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Accounts
import stubserver.Address
import stubserver.Addresses
import stubserver.Fail
import stubserver.Req
import stubserver.StubServer
import stubserver.User
import java.util.Vector

/** Helpers of the mall tests: a signed-in user, the operator's calls, waiting for the server, the screen. */
object Shop {
    private var phones = 0

    /** A fresh user with [points] and one address, signed in on the device. */
    fun login(points: Int): Pair<User, String> = synchronized(StubServer) {
        val u = Accounts.create("139%08d".format(System.nanoTime() % 100000000 + phones++))
        u.pointValue = points
        val token = Accounts.issueToken(u)
        Addresses.list.add(Address(StubServer.nextId().toString(), u.id, provName = "北京市", cityName = "北京市",
            distName = "海淀区", distCode = "110108", detailArea = "中关村大街1号", contactName = "李四",
            phoneNumber = u.phoneNumber))
        ACache.get(RuntimeEnvironment.getApplication().cacheDir).put("token", token)
        u to token
    }

    fun address(u: User): Address = Rec.address(u)

    /** A call to the server as another actor would make it (the operator, or the user's earlier visits). */
    fun api(path: String, token: String?, json: String = "{}"): JsonElement = Rec.api(path, token, json)

    /** Puts [lines] (skuId to count) in the cart and orders them; answers the order id. */
    fun order(token: String, u: User, vararg lines: Pair<String, Int>): String {
        lines.forEach { (sku, n) -> api("Point/AddPointCart", token, """{"skuId":"$sku","buyCount":"$n"}""") }
        val cart = api("Point/GetPointCartList", token).asJsonArray.map { it.asJsonObject }
        val ids = cart.joinToString(",") { "\"${it.get("id").asString}\"" }
        val total = cart.sumOf { it.get("skuPoint").asInt * it.get("buyCount").asInt }
        api("Point/CreatePointTrade", token, """{"addressId":"${address(u).id}","cartIds":[$ids],"totalPoint":"$total"}""")
        return api("Point/GetPointTradeList", token, """{"outType":0}""").asJsonArray[0].asJsonObject.get("id").asString
    }

    /** Applies for the return of every item of a shipped order; answers the return id. */
    fun applyBack(token: String, orderId: String, reason: String = "质量问题"): String {
        val lines = api("Point/GetPointTradeDetail", token, """{"id":"$orderId"}""").asJsonArray[0].asJsonObject
            .getAsJsonArray("skuInfoList").joinToString(",") {
                val o = it.asJsonObject
                """{"detailId":"${o.get("detailId").asString}","backCount":${o.get("buyCount").asInt}}"""
            }
        api("Point/BackPointTrade", token, """{"id":"$orderId","reasonMsg":"$reason","skuCount":[$lines],"reasonImg":""}""")
        return api("Point/GetPointBackList", token).asJsonArray[0].asJsonObject.get("id").asString
    }

    fun judge(backId: String, pass: Boolean) =
        api("stub/mall/judge", null, """{"id":"$backId","pass":$pass,"reason":"同意退货"}""")

    fun ship(orderId: String) =
        api("stub/mall/ship", null, """{"id":"$orderId","expressCompanyName":"顺丰速运","expressNumber":"SF1001"}""")

    /** Runs the main looper until [cond] holds (the server answers on other threads). */
    fun waitFor(what: String = "condition", cond: () -> Boolean) = Rec.waitFor(what, cond)

    /** Starts the activity the app asked for last, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(): T {
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity started")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun nextName(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /** The mall home, reached by its route. */
    fun openMall(): MallActivity {
        ARouter.getInstance().build("/mall/main").navigation()
        return next()
    }

    /** The texts of the visible views under [v]. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen(a: Activity): List<String> = texts(a.window.decorView)

    fun row(rv: RecyclerView, position: Int): View = Rec.row(rv, position)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun assertToast(text: String) = waitFor("toast $text") { toast() == text }

    fun assertShows(a: Activity, vararg text: String) =
        text.forEach { t -> waitFor("\"$t\" on screen") { screen(a).any { it.contains(t) } } }

    /** Runs [block] while [answer] takes the server's calls of [path]; it is handed the server's own handler. */
    @Suppress("UNCHECKED_CAST")
    fun serving(path: String, answer: (Req, (Req) -> Any?) -> Any?, block: () -> Unit) {
        val own = (StubServer::class.java.getDeclaredField("handlers").apply { isAccessible = true }
            .get(StubServer) as Map<String, (Req) -> Any?>).getValue(path)
        StubServer.on(path) { answer(it, own) }
        try { block() } finally { StubServer.on(path, own) }
    }

    /**
     * The first later page (pageIndex > 1) of [path] that [mine] picks fails, as a lost connection would: the
     * load-more row of the list [open] shows must offer a retry, and a tap asks again. Answers the pages picked.
     */
    fun retryFailedPage(path: String, mine: (Req) -> Boolean = { true }, open: () -> RecyclerView): List<Int> {
        val asked = Vector<Int>()
        serving(path, { req, own ->
            if (mine(req)) asked += req.int("pageIndex")
            if (mine(req) && req.int("pageIndex") > 1 && asked.count { it > 1 } == 1) throw Fail("网络异常，请稍后重试")
            own(req)
        }) {
            val rv = open()
            Rec.loadRow(rv, "加载失败，点击重试").performClick()
            Rec.loadRow(rv, "没有更多数据")
        }
        return asked
    }
}
