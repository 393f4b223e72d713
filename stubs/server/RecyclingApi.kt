// Stand-in for the app's backend server: the recycling endpoints — pickup orders and their states, the
// riders' positions, pay preparation, ratings, complaints, invoices, coupons, notices, machines.
// Outside actors: the rider (stub/rider/accept, arrive, weigh), the payment service (stub/pay/notify) and
// the operator (stub/operator/invoice/ship, stub/operator/complain/judge).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class RecRider(
    val id: String, val name: String, val headImage: String, val phoneNumber: String,
    var tradeTotalCount: Int, var commentSum: Float, var commentCount: Int,
    var latitude: Double, var longitude: Double
) {
    val commentAvg: Float get() = if (commentCount == 0) 0f else commentSum / commentCount
}

class RecItem(val recoveryName: String, val recoveryPoint: Int, val recoveryUnit: String, val recoveryCount: Int)

class RecComplain(val complainTitle: String, val complainContent: String, val complainImages: String, val createTime: String)

class RecTrade(val id: String, val userId: Int, val tradeNumber: String, val address: Address) {
    var state = 0
    val createTime: String = StubServer.now()
    var receiptTime = ""
    var arriveTime = ""
    var payTime = ""
    var complainTime = ""
    var commentTime = ""
    var payType = -1
    var rider: RecRider? = null
    var totalWeigh = 0f
    var firstWeighPrice = 0f
    var continueWeighPrice = 0f
    var freeCouponId = ""
    var freeCouponPrice = 0f
    var items: List<RecItem> = emptyList()
    var payAmount = 0f          // the amount of the prepared payment (state 40)
    var payNumber = ""
    var commentValue = 0f
    var commentContent = ""
    var invoiceId = ""
    val complains: MutableList<RecComplain> = ArrayList()

    val oldTotalPrice: Float get() = firstWeighPrice + continueWeighPrice
    val totalPrice: Float get() = maxOf(0f, oldTotalPrice - freeCouponPrice)
    val totalGivePoint: Int get() = items.sumOf { it.recoveryPoint * it.recoveryCount }
}

class RecCoupon(
    val id: String, val userId: Int, val template: JsonObject, var couponState: Int = 1, var useTime: String = ""
) {
    fun s(k: String) = template.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
    val value: Float get() = template.get("couponValue")?.asFloat ?: 0f
    val limit: Float get() = template.get("couponLimitMoney")?.asFloat ?: 0f
    /** 1 unused, 2 used, 3 expired (unused past its end time). */
    val state: Int get() = if (couponState == 1 && s("endTime") < StubServer.now()) 3 else couponState
}

class RecInvoice(
    val id: String, val userId: Int, val invoiceType: Int, val invoiceNumber: String, val invoiceName: String,
    val bankNumber: String, val markDesc: String, val invoiceDesc: String, val tradeIds: List<String>,
    val moneyValue: String, val address: Address
) {
    val createTime: String = StubServer.now()
    var expressId = ""
    var expressNumber = ""
    var expressTime = ""
}

object Recycling {
    val trades: MutableList<RecTrade> = ArrayList()
    val riders: MutableList<RecRider> = ArrayList()
    val coupons: MutableList<RecCoupon> = ArrayList()
    val invoices: MutableList<RecInvoice> = ArrayList()
    /** Users whose seeded coupons were handed out already. */
    private val couponsGiven = HashSet<Int>()
    /** Finished orders that UserGetNowTrade has not shown yet (once each). */
    val finishedUnseen = HashSet<String>()
    private val seed: JsonObject get() = StubServer.seedOf("recycling")

    val stateNames = mapOf(
        -1 to "已取消", 0 to "待接单", 10 to "已接单", 20 to "服务中", 30 to "待付款", 40 to "支付中",
        50 to "待评价", 60 to "已完成", 70 to "申诉审核中", 80 to "申诉失败", 90 to "申诉成功"
    )

    fun load() {
        seed.getAsJsonArray("riders")?.forEach { e ->
            val o = e.asJsonObject
            riders.add(RecRider(o.get("id").asString, o.get("name").asString, o.get("headImage")?.asString ?: "",
                o.get("phoneNumber")?.asString ?: "", o.get("tradeTotalCount")?.asInt ?: 0,
                o.get("commentSum")?.asFloat ?: 0f, o.get("commentCount")?.asInt ?: 0,
                o.get("latitude").asDouble, o.get("longitude").asDouble))
        }
    }

    fun trade(u: User, id: String?): RecTrade =
        trades.firstOrNull { it.id == id?.removeSuffix(".0") && it.userId == u.id } ?: throw Fail("订单不存在")

    fun tradeAny(req: Req): RecTrade {
        val id = req.str("id") ?: req.str("tradeId")
        val no = req.str("tradeNumber")
        return trades.firstOrNull { (id != null && it.id == id.removeSuffix(".0")) || (no != null && it.tradeNumber == no) }
            ?: throw Fail("订单不存在")
    }

    fun tradeJson(t: RecTrade): JsonObject = obj(
        "id" to t.id, "tradeNumber" to t.tradeNumber, "tradeStateInt" to t.state,
        "tradeStateName" to (stateNames[t.state] ?: ""), "createTime" to t.createTime,
        "receiptTime" to t.receiptTime, "arriveTime" to t.arriveTime, "payTime" to t.payTime,
        "complainTime" to t.complainTime, "commentTime" to t.commentTime, "payType" to t.payType,
        "addressId" to t.address.id, "addrContactName" to t.address.contactName,
        "addrPhoneNumber" to t.address.phoneNumber, "addrProvName" to t.address.provName,
        "addrCityName" to t.address.cityName, "addrDistName" to t.address.distName,
        "addrDistCode" to t.address.distCode, "addrDetailArea" to t.address.detailArea,
        "addrLatitude" to t.address.latitude, "addrLongitude" to t.address.longitude,
        "riderId" to (t.rider?.id ?: ""), "riderName" to (t.rider?.name ?: ""),
        "riderHeadImage" to (t.rider?.headImage ?: ""), "riderPhoneNumber" to (t.rider?.phoneNumber ?: ""),
        "riderTradeTotalCount" to (t.rider?.tradeTotalCount ?: 0), "riderCommentAvg" to (t.rider?.commentAvg ?: 0f),
        "totalWeigh" to t.totalWeigh, "firstWeighPrice" to t.firstWeighPrice,
        "continueWeighPrice" to t.continueWeighPrice, "oldTotalPrice" to t.oldTotalPrice,
        "totalPrice" to t.totalPrice, "freeCouponId" to t.freeCouponId, "freeCouponPrice" to t.freeCouponPrice,
        "totalGivePoint" to t.totalGivePoint, "invoiceRecordId" to t.invoiceId,
        "commentValue" to t.commentValue, "commentContent" to t.commentContent,
        "recoveryInfoList" to arr(t.items.map {
            obj("recoveryName" to it.recoveryName, "recoveryPoint" to it.recoveryPoint,
                "recoveryUnit" to it.recoveryUnit, "recoveryCount" to it.recoveryCount)
        }),
        "complainRecordList" to arr(t.complains.map {
            obj("complainTitle" to it.complainTitle, "complainContent" to it.complainContent,
                "complainImages" to it.complainImages, "createTime" to it.createTime)
        })
    )

    /** The seeded coupons are handed to each user once, on the user's first use of coupons. */
    fun couponsOf(u: User): List<RecCoupon> {
        if (couponsGiven.add(u.id)) {
            seed.getAsJsonArray("coupons")?.forEach {
                coupons.add(RecCoupon(StubServer.nextId().toString(), u.id, it.asJsonObject))
            }
        }
        return coupons.filter { it.userId == u.id }
    }

    fun couponJson(c: RecCoupon): JsonObject = obj(
        "id" to c.id, "couponMainId" to c.s("couponMainId"), "couponName" to c.s("couponName"),
        "couponDesc" to c.s("couponDesc"), "couponType" to (c.template.get("couponType")?.asInt ?: 0),
        "couponValue" to c.value, "couponLimitMoney" to c.limit, "couponState" to c.state,
        "getTypeInt" to (c.template.get("getTypeInt")?.asInt ?: 0), "getTypeDesc" to c.s("getTypeDesc"),
        "beginTime" to c.s("beginTime"), "endTime" to c.s("endTime"), "createTime" to c.s("beginTime"),
        "useTime" to c.useTime
    )

    fun invoiceJson(i: RecInvoice): JsonObject = obj(
        "id" to i.id, "invoiceType" to i.invoiceType, "invoiceNumber" to i.invoiceNumber,
        "invoiceName" to i.invoiceName, "compayName" to i.invoiceName, "compayNumber" to i.invoiceNumber,
        "bankNumber" to i.bankNumber, "markDesc" to i.markDesc, "invoiceDesc" to i.invoiceDesc,
        "tradeId" to i.tradeIds.joinToString(","), "moneyValue" to i.moneyValue, "createTime" to i.createTime,
        "contactName" to i.address.contactName, "phoneNumber" to i.address.phoneNumber,
        "provName" to i.address.provName, "cityName" to i.address.cityName, "distName" to i.address.distName,
        "distCode" to i.address.distCode, "detailArea" to i.address.detailArea,
        "expressId" to i.expressId, "expressNumber" to i.expressNumber, "expressTime" to i.expressTime
    )

    /** Weight price: the first weight at its price, each started continued weight at its price. */
    fun price(t: RecTrade, weight: Float) {
        val rule = seed.getAsJsonObject("priceRule") ?: JsonObject()
        val firstWeight = rule.get("firstWeight")?.asFloat ?: 0f
        val continueWeight = rule.get("continueWeight")?.asFloat ?: 1f
        t.totalWeigh = weight
        t.firstWeighPrice = rule.get("firstWeightPrice")?.asFloat ?: 0f
        t.continueWeighPrice = if (weight <= firstWeight) 0f
            else ceil((weight - firstWeight) / continueWeight) * (rule.get("continueWeightPrice")?.asFloat ?: 0f)
    }

    /** Metres between two points on the earth. */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    fun number(): String = "R" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + StubServer.nextId()
}

private fun newestFirst(list: List<RecTrade>) = list.sortedByDescending { it.id.toInt() }

private fun money(x: Float) = String.format("%.2f", x)

fun registerRecycling() {
    Recycling.load()

    on("Trade/CreateTrade") { req ->
        val u = req.user()
        val addressId = req.str("addressId")
        if (addressId.isNullOrEmpty()) throw Fail("请您选择下单地址")
        val a = Addresses.get(u, addressId)
        val t = RecTrade(StubServer.nextId().toString(), u.id, Recycling.number(), a.copy())
        Recycling.trades.add(t)
        t.id
    }

    // The user's current order (0-50); an order that finished since the last call is shown once.
    on("Trade/UserGetNowTrade") { req ->
        val u = req.user()
        val mine = newestFirst(Recycling.trades.filter { it.userId == u.id })
        val t = mine.firstOrNull { it.state in 0..50 }
            ?: mine.firstOrNull { it.id in Recycling.finishedUnseen }?.also { Recycling.finishedUnseen.remove(it.id) }
        t?.let { Recycling.tradeJson(it) }
    }

    on("Trade/GetRiderPosition") { req ->
        req.user()
        val r = Recycling.riders.firstOrNull { it.id == req.str("id") } ?: throw Fail("暂无骑手位置")
        obj("locLatitude" to r.latitude, "locLongitude" to r.longitude)
    }

    on("Trade/UserQueryTradeList") { req ->
        val u = req.user()
        val states = when (req.int("stateForQuery")) {
            1 -> listOf(0); 2 -> listOf(10, 20); 3 -> listOf(30, 40); 4 -> listOf(50); else -> null
        }
        var list = Recycling.trades.filter { it.userId == u.id && (states == null || it.state in states) }
        req.str("hadInvoiced")?.toBoolean()?.let { inv -> list = list.filter { it.invoiceId.isNotEmpty() == inv } }
        req.str("hadPayed")?.toBoolean()?.let { paid -> list = list.filter { it.payTime.isNotEmpty() == paid } }
        req.page(newestFirst(list)).map { Recycling.tradeJson(it) }
    }

    on("Trade/QueryTradeDetail") { req -> Recycling.tradeJson(Recycling.trade(req.user(), req.str("id"))) }

    on("Trade/UserCancelTrade") { req ->
        val t = Recycling.trade(req.user(), req.str("id"))
        if (t.state != 0 && t.state != 10) throw Fail("当前订单不能取消")
        t.state = -1
        null
    }

    // Pay preparation: prices the weighed order, with the coupon when one is given.
    on("Trade/UserGetPredictPay") { req ->
        val u = req.user()
        val t = Recycling.trade(u, req.str("id"))
        if (t.state != 30 && t.state != 40) throw Fail("当前订单不能支付")
        val couponId = req.str("couponId")
        if (couponId.isNullOrEmpty()) {
            t.freeCouponId = ""; t.freeCouponPrice = 0f
        } else {
            val c = Recycling.couponsOf(u).firstOrNull { it.id == couponId } ?: throw Fail("优惠券不存在")
            if (c.state != 1) throw Fail("您选择的优惠券不可用")
            if (t.oldTotalPrice < c.limit) throw Fail("订单金额未满" + money(c.limit) + "元")
            t.freeCouponId = c.id; t.freeCouponPrice = minOf(c.value, t.oldTotalPrice)
        }
        obj("firstWeighPrice" to t.firstWeighPrice, "continueWeighPrice" to t.continueWeighPrice,
            "totalWeigh" to t.totalWeigh, "oldTotalPrice" to t.oldTotalPrice, "freeCouponPrice" to t.freeCouponPrice,
            "freeCouponId" to t.freeCouponId, "totalPrice" to t.totalPrice, "tradeNumber" to t.tradeNumber)
    }

    // Prepares a payment (0 Alipay, 1 WeChat); the order is paid when the payment service reports it.
    on("Trade/UserCreatePredictPay") { req ->
        val t = Recycling.trade(req.user(), req.str("id"))
        if (t.state != 30 && t.state != 40) throw Fail("当前订单不能支付")
        val payType = req.int("payType", -1)
        if (payType != 0 && payType != 1) throw Fail("请选择支付方式")
        val amount = req.str("totalMoney")?.toFloatOrNull() ?: throw Fail("支付金额不能为空")
        if (money(amount) != money(t.totalPrice)) throw Fail("支付金额有误")
        t.state = 40; t.payType = payType; t.payAmount = t.totalPrice
        t.payNumber = "P" + StubServer.nextId()
        val nonce = Integer.toHexString(t.payNumber.hashCode())
        val stamp = (System.currentTimeMillis() / 1000).toString()
        val biz = obj("out_trade_no" to t.tradeNumber, "total_amount" to money(t.totalPrice), "subject" to "上门回收服务费")
        // In this stub the Alipay order string's sign is the hex of a Java String hashCode of the
        // pay number, the nonce from the line above, while sign_type says RSA2; real Alipay app
        // payment expects an RSA2 signature over the other parameters made with the merchant's
        // private key, so only a client that does not check the signature accepts this string.
        val ali = if (payType != 0) "" else "app_id=2021000000000000&biz_content=" +
            URLEncoder.encode(biz.toString(), "UTF-8") + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2" +
            "&timestamp=" + URLEncoder.encode(StubServer.now(), "UTF-8") + "&version=1.0&sign=" + nonce
        // The WeChat fields are filled only for payType 1, with fixed appId and partnerId values,
        // and the sign is the hex hashCode of payNumber + nonce + stamp; WeChat Pay's app payment
        // instead signs the request parameters with the merchant's key, so this sign is not one
        // WeChat would verify.
        obj("aliPayResponse" to obj("body" to ali),
            "wechatPayResponse" to obj("appId" to (if (payType == 1) "wxstubapp" else ""),
                "partnerId" to (if (payType == 1) "stubpartner" else ""),
                "prepayId" to (if (payType == 1) t.payNumber else ""), "nonceStr" to (if (payType == 1) nonce else ""),
                "timeStamp" to (if (payType == 1) stamp else ""),
                "sign" to (if (payType == 1) Integer.toHexString((t.payNumber + nonce + stamp).hashCode()) else "")))
    }

    on("Trade/UserCommentTrade") { req ->
        val t = Recycling.trade(req.user(), req.str("id"))
        if (t.state != 50) throw Fail("当前订单不能评价")
        val value = req.str("commentValue")?.toFloatOrNull() ?: 0f
        t.commentValue = value; t.commentContent = req.str("commentContent") ?: ""
        t.commentTime = StubServer.now(); t.state = 60
        t.rider?.let { it.commentSum += value; it.commentCount++ }
        Recycling.finishedUnseen.add(t.id)
        null
    }

    on("Trade/UserCreateTradeComplain") { req ->
        val t = Recycling.trade(req.user(), req.str("tradeId"))
        val title = req.str("complainTitle")
        if (title.isNullOrEmpty()) throw Fail("申述原因不能为空")
        if (t.state != 50 && t.state != 60 && t.state != 80) throw Fail("当前订单不能申诉")
        t.complains.add(RecComplain(title, req.str("complainContent") ?: "", req.str("complainImages") ?: "", StubServer.now()))
        t.complainTime = StubServer.now(); t.state = 70
        null
    }

    on("Trade/UserQueryComplainList") { req ->
        val u = req.user()
        val states = when (req.int("stateForQuery")) { 1 -> listOf(70); 2 -> listOf(80); 3 -> listOf(90); else -> null }
        val list = Recycling.trades.filter {
            it.userId == u.id && it.complains.isNotEmpty() && (states == null || it.state in states)
        }
        req.page(newestFirst(list)).map { Recycling.tradeJson(it) }
    }

    on("Trade/UserAddTradeInvoice") { req ->
        val u = req.user()
        val ids = req.list("tradeId")
        if (ids.isEmpty()) throw Fail("请您选择需要开票的订单")
        val name = req.str("invoiceName")
        if (name.isNullOrEmpty()) throw Fail("请您填写发票抬头")
        val type = req.int("invoiceType")
        val number = req.str("invoiceNumber") ?: ""
        if (type == 1 && number.isEmpty()) throw Fail("请您填写税号")
        val address = Addresses.get(u, req.str("addressId") ?: throw Fail("请您填写收货地址"))
        val ts = ids.map { Recycling.trade(u, it) }
        if (ts.any { it.payTime.isEmpty() || it.invoiceId.isNotEmpty() }) throw Fail("所选订单不能开票")
        val inv = RecInvoice(StubServer.nextId().toString(), u.id, type, number, name, req.str("bankNumber") ?: "",
            req.str("markDesc") ?: "", req.str("invoiceDesc") ?: "", ts.map { it.id },
            money(ts.sumOf { it.totalPrice.toDouble() }.toFloat()), address.copy())
        Recycling.invoices.add(inv)
        ts.forEach { it.invoiceId = inv.id }
        inv.id
    }

    on("Trade/UserGetInvoiceList") { req ->
        val u = req.user()
        req.page(Recycling.invoices.filter { it.userId == u.id }.sortedByDescending { it.id.toInt() })
            .map { Recycling.invoiceJson(it) }
    }

    on("Trade/UserGetInvoiceDetail") { req ->
        val u = req.user()
        Recycling.invoiceJson(Recycling.invoices.firstOrNull { it.id == req.str("id") && it.userId == u.id }
            ?: throw Fail("发票不存在"))
    }

    on("Trade/GetCouponDetailList") { req ->
        val u = req.user()
        val state = req.int("couponState")
        req.page(Recycling.couponsOf(u).filter { state == 0 || it.state == state }).map { Recycling.couponJson(it) }
    }

    on("Backer/GetNearestMachine") { req ->
        val lat = req.str("latitude")?.toDoubleOrNull() ?: throw Fail("缺少位置信息")
        val lng = req.str("longitude")?.toDoubleOrNull() ?: throw Fail("缺少位置信息")
        val machines = StubServer.seedOf("recycling").getAsJsonArray("machines")?.map { it.asJsonObject } ?: emptyList()
        machines.map { it to Recycling.distance(lat, lng, it.get("latitude").asDouble, it.get("longitude").asDouble) }
            .minByOrNull { it.second }
            ?.let { (m, d) -> m.deepCopy().apply { addProperty("distance", d) } }
    }

    on("UserAccount/GetNoticeList") { _ ->
        StubServer.seedOf("recycling").getAsJsonArray("notices") ?: arr(emptyList())
    }

    // The rider takes the order {id, riderId?, latitude?, longitude? (where the rider is)}: state 10.
    on("stub/rider/accept") { req ->
        val t = Recycling.tradeAny(req)
        if (t.state != 0) throw Fail("订单已被接单或已取消")
        val riderId = req.str("riderId")
        t.rider = (if (riderId == null) Recycling.riders.firstOrNull() else Recycling.riders.firstOrNull { it.id == riderId })
            ?: throw Fail("骑手不存在")
        req.str("latitude")?.toDoubleOrNull()?.let { t.rider!!.latitude = it }
        req.str("longitude")?.toDoubleOrNull()?.let { t.rider!!.longitude = it }
        t.state = 10; t.receiptTime = StubServer.now()
        Recycling.tradeJson(t)
    }

    // The rider arrives at the address {id}: state 20, the rider's position is the order address.
    on("stub/rider/arrive") { req ->
        val t = Recycling.tradeAny(req)
        if (t.state != 10) throw Fail("订单未接单")
        t.rider!!.latitude = t.address.latitude; t.rider!!.longitude = t.address.longitude
        t.state = 20; t.arriveTime = StubServer.now()
        Recycling.tradeJson(t)
    }

    // The rider weighs {id, weight, items:[{name, count}]}: prices and recovered items, state 30.
    on("stub/rider/weigh") { req ->
        val t = Recycling.tradeAny(req)
        if (t.state != 20) throw Fail("骑手尚未上门")
        val weight = req.str("weight")?.toFloatOrNull() ?: throw Fail("重量不能为空")
        if (weight <= 0f) throw Fail("重量必须大于0")
        val catalogue = StubServer.seedOf("recycling").getAsJsonArray("recoveryItems")?.map { it.asJsonObject } ?: emptyList()
        t.items = (req.body.getAsJsonArray("items") ?: JsonArray()).map { e ->
            val o = e.asJsonObject
            val name = o.get("name").asString
            val c = catalogue.firstOrNull { it.get("name").asString == name } ?: throw Fail("未知的回收物：$name")
            val count = o.get("count").asInt
            if (count <= 0) throw Fail("数量必须大于0")
            RecItem(name, c.get("point").asInt, c.get("unit").asString, count)
        }
        Recycling.price(t, weight)
        t.state = 30
        Recycling.tradeJson(t)
    }

    // The payment service reports a payment {id or tradeNumber, amount}: the order is paid (50), the
    // coupon used, and the trade finished: the recovered items' points go to the user.
    on("stub/pay/notify") { req ->
        val t = Recycling.tradeAny(req)
        if (t.state != 40) throw Fail("订单未发起支付")
        val amount = req.str("amount")?.toFloatOrNull() ?: t.payAmount
        if (money(amount) != money(t.payAmount)) throw Fail("支付金额不符")
        t.state = 50; t.payTime = StubServer.now()
        Recycling.coupons.firstOrNull { it.id == t.freeCouponId }?.let { it.couponState = 2; it.useTime = t.payTime }
        t.rider?.let { it.tradeTotalCount++ }
        val u = Accounts.users.first { it.id == t.userId }
        if (t.totalGivePoint > 0) Accounts.addPoints(u, t.totalGivePoint, "回收赠送积分", t.tradeNumber)
        Recycling.tradeJson(t)
    }

    // The operator mails an invoice {id, expressNumber}.
    on("stub/operator/invoice/ship") { req ->
        val inv = Recycling.invoices.firstOrNull { it.id == req.str("id") } ?: throw Fail("发票不存在")
        val number = req.str("expressNumber")
        if (number.isNullOrEmpty()) throw Fail("快递单号不能为空")
        inv.expressId = StubServer.nextId().toString(); inv.expressNumber = number; inv.expressTime = StubServer.now()
        Recycling.invoiceJson(inv)
    }

    // The operator judges a complaint {id, approve}: 90 approved, 80 rejected.
    on("stub/operator/complain/judge") { req ->
        val t = Recycling.tradeAny(req)
        if (t.state != 70) throw Fail("订单没有待审核的申诉")
        t.state = if (req.str("approve")?.toBoolean() == true) 90 else 80
        Recycling.tradeJson(t)
    }
}

private fun on(path: String, handler: (Req) -> Any?) = StubServer.on(path, handler)
