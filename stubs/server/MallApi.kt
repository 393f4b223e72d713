// Stand-in for the app's backend server: the points-mall endpoints (categories, goods, cart, point orders,
// returns, point rules) and the operator's /stub/mall/... endpoints (ship an order, judge a return).
package stubserver

import com.google.gson.JsonObject

class MallSku(val id: String, val itemId: String, val specs: String, val point: Int, var stock: Int, val isSpu: Boolean)
class MallSpec(val name: String, val vals: List<String>)
class MallGoods(
    val id: String, val classId: String, val itemName: String, val description: String, val mainImage: String,
    val specs: List<MallSpec>, val skus: List<MallSku>, val createTime: String
)
class CartLine(val id: String, val userId: Int, val skuId: String, var buyCount: Int)
class OrderLine(val detailId: String, val skuId: String, val buyCount: Int, val skuPoint: Int, var backCount: Int = 0)
class PointOrder(
    val id: String, val userId: Int, val tradeNumber: String, val address: Address, val lines: List<OrderLine>,
    val payTotalPoint: Int, var tradeState: Int, val createTime: String
) {
    var cancelTime = ""; var cancelReason = ""
    var expressTime = ""; var expressCompanyName = ""; var expressNumber = ""
    var backTradeId = ""; var backCreateTime = ""
}
class BackLine(val line: OrderLine, val count: Int)
class PointBack(
    val id: String, val userId: Int, val order: PointOrder, val backNumber: String, val reason: String,
    val images: List<String>, val lines: List<BackLine>, var backState: Int, val createTime: String
) {
    var checkResult = 0; var checkReason = ""; var checkTime = ""
    var senderName = ""; var senderPhone = ""; var senderExpressName = ""; var senderExpressCode = ""; var senderTime = ""
}

/** The mall's state, seeded from seed.json "mall". */
object Mall {
    val classes: MutableList<JsonObject> = ArrayList()
    val goods: MutableList<MallGoods> = ArrayList()
    val carts: MutableList<CartLine> = ArrayList()
    val orders: MutableList<PointOrder> = ArrayList()
    val backs: MutableList<PointBack> = ArrayList()
    var pointRule = ""
    var returnAddress = JsonObject()

    fun sku(id: String?): Pair<MallGoods, MallSku>? {
        goods.forEach { g -> g.skus.firstOrNull { it.id == id }?.let { return g to it } }
        return null
    }

    fun order(u: User, id: String?): PointOrder =
        orders.firstOrNull { it.id == id && it.userId == u.id } ?: throw Fail("订单不存在")

    fun back(u: User, id: String?): PointBack =
        backs.firstOrNull { it.id == id && it.userId == u.id } ?: throw Fail("退单不存在")

    fun number(prefix: String) = prefix + StubServer.now().replace(Regex("\\D"), "") + StubServer.nextId()

    fun skuInfo(l: OrderLine, count: Int): JsonObject {
        val (g, s) = sku(l.skuId)!!
        return obj(
            "backCount" to l.backCount, "buyCount" to count, "categoryName" to className(g.classId),
            "detailId" to l.detailId, "skuCode" to s.id, "skuDesc" to s.specs, "skuId" to s.id,
            "skuImages" to g.mainImage, "skuPoint" to l.skuPoint, "skuTitle" to g.itemName,
            "spuCode" to g.id, "spuId" to g.id, "spuName" to g.itemName
        )
    }

    fun className(id: String) = classes.firstOrNull { it.get("id").asString == id }?.get("name")?.asString ?: ""

    fun orderJson(o: PointOrder): JsonObject = obj(
        "addrDetail" to o.address.detailArea, "addrDistCode" to o.address.distCode,
        "addrDistName" to o.address.provName + o.address.cityName + o.address.distName,
        "addrName" to o.address.contactName, "addrPhone" to o.address.phoneNumber,
        "backCreateTime" to o.backCreateTime, "backTradeId" to o.backTradeId, "buyerMsg" to "",
        "cancelReason" to o.cancelReason, "cancelTime" to o.cancelTime, "createTime" to o.createTime,
        "expressCompanyName" to o.expressCompanyName, "expressId" to o.expressNumber,
        "expressNumber" to o.expressNumber, "expressTime" to o.expressTime, "id" to o.id,
        "payTotalPoint" to o.payTotalPoint, "productCount" to o.lines.sumOf { it.buyCount },
        "productName" to o.lines.joinToString(",") { sku(it.skuId)!!.first.itemName },
        "skuInfoList" to arr(o.lines.map { skuInfo(it, it.buyCount) }),
        "tradeNumber" to o.tradeNumber, "tradeState" to o.tradeState
    )

    fun backJson(b: PointBack): JsonObject {
        fun a(k: String) = returnAddress.get(k)?.asString ?: ""
        return obj(
            "addrDetail" to a("detailArea"), "addrDistCode" to a("distCode"), "addrDistName" to a("distName"),
            "addrName" to a("contactName"), "addrPhone" to a("phoneNumber"),
            "backCompleteTime" to "", "backImagesList" to b.images, "backNumber" to b.backNumber,
            "backReason" to b.reason, "backState" to b.backState, "checkReason" to b.checkReason,
            "checkResult" to b.checkResult, "checkTime" to b.checkTime, "createTime" to b.createTime,
            "id" to b.id, "pointTotal" to b.lines.sumOf { it.line.skuPoint * it.count },
            "pointTradeId" to b.order.id, "pointTradeNumber" to b.order.tradeNumber,
            "productCount" to b.lines.sumOf { it.count }, "senderExpressCode" to b.senderExpressCode,
            "senderExpressName" to b.senderExpressName, "senderName" to b.senderName,
            "senderPhone" to b.senderPhone, "senderTime" to b.senderTime,
            "skuInfoList" to arr(b.lines.map { skuInfo(it.line, it.count) })
        )
    }

    fun load() {
        val s = StubServer.seedOf("mall")
        s.getAsJsonArray("classes")?.forEach { classes.add(it.asJsonObject) }
        s.getAsJsonArray("goods")?.forEach { e ->
            val o = e.asJsonObject
            val id = o.get("id").asString
            goods.add(MallGoods(
                id, o.get("classId").asString, o.get("itemName").asString, o.get("description")?.asString ?: "",
                o.get("mainImage")?.asString ?: "",
                o.getAsJsonArray("specs").map { sp ->
                    MallSpec(sp.asJsonObject.get("name").asString, sp.asJsonObject.getAsJsonArray("vals").map { it.asString })
                },
                o.getAsJsonArray("skus").map { sk ->
                    val k = sk.asJsonObject
                    MallSku(k.get("id").asString, id, k.get("specs").asString, k.get("point").asInt, k.get("stock").asInt,
                        k.get("specs").asString.isEmpty())
                },
                StubServer.now()
            ))
        }
        pointRule = s.get("pointRule")?.asString ?: ""
        returnAddress = s.getAsJsonObject("returnAddress") ?: JsonObject()
    }
}

fun registerMall() {
    Mall.load()

    on("Point/GetItemClassList") { _ -> Mall.classes }

    on("Point/GetItemsPageList") { req ->
        val classId = req.str("classId")
        val list = Mall.goods.filter { classId.isNullOrEmpty() || it.classId == classId }
        arr(req.page(list).map { g ->
            obj("classId" to g.classId, "id" to g.id, "images" to g.mainImage, "itemName" to g.itemName,
                "mainImage" to g.mainImage, "point" to g.skus.minOf { it.point }, "stock" to g.skus.sumOf { it.stock })
        })
    }

    on("Point/GetItemDetail") { req ->
        val g = Mall.goods.firstOrNull { it.id == req.str("id") } ?: throw Fail("商品不存在")
        val point = g.skus.minOf { it.point }
        obj(
            "item" to obj(
                "classId" to g.classId, "createTime" to g.createTime, "description" to g.description, "id" to g.id,
                "images" to g.mainImage, "isDelete" to false, "itemName" to g.itemName, "mainImage" to g.mainImage,
                "minPoint" to point, "minPrice" to 0, "modifyTime" to g.createTime, "point" to point, "price" to 0,
                "spuCode" to g.id, "status" to 1, "stock" to g.skus.sumOf { it.stock }
            ),
            "skus" to arr(g.skus.map { s ->
                obj("createTime" to g.createTime, "id" to s.id, "isDelete" to false, "isSpu" to s.isSpu,
                    "itemId" to g.id, "modifyTime" to g.createTime, "point" to s.point, "price" to 0,
                    "skuCode" to s.id, "skuName" to g.itemName + " " + s.specs, "specs" to s.specs, "stock" to s.stock)
            }),
            "specs" to arr(g.specs.map { obj("name" to it.name, "vals" to it.vals) })
        )
    }

    on("Point/AddPointCart") { req ->
        val u = req.user()
        val (_, sku) = Mall.sku(req.str("skuId")) ?: throw Fail("请选择商品规格")
        val count = req.int("buyCount")
        if (count < 1) throw Fail("购买数量有误")
        val line = Mall.carts.firstOrNull { it.userId == u.id && it.skuId == sku.id }
        if ((line?.buyCount ?: 0) + count > sku.stock) throw Fail("库存不足")
        if (line != null) line.buyCount += count
        else Mall.carts.add(CartLine(StubServer.nextId().toString(), u.id, sku.id, count))
        null
    }

    on("Point/GetPointCartList") { req ->
        val u = req.user()
        arr(req.page(Mall.carts.filter { it.userId == u.id }, 20).map { c ->
            val (g, s) = Mall.sku(c.skuId)!!
            obj("buyCount" to c.buyCount, "categoryId" to g.classId, "categoryName" to Mall.className(g.classId),
                "id" to c.id, "isCanBuyNow" to (s.stock >= c.buyCount), "isDelete" to false, "skuCode" to s.id,
                "skuDesc" to s.specs, "skuId" to s.id, "skuImages" to g.mainImage, "skuPoint" to s.point,
                "skuTitle" to g.itemName, "spuCode" to g.id, "spuId" to g.id, "spuName" to g.itemName,
                "status" to 1, "stock" to s.stock)
        })
    }

    on("Point/EditPointCart") { req ->
        val u = req.user()
        val line = Mall.carts.firstOrNull { it.userId == u.id && it.id == req.str("cartId") } ?: throw Fail("购物车商品不存在")
        val count = req.int("buyCount")
        if (count < 1) throw Fail("购买数量有误")
        if (count > Mall.sku(line.skuId)!!.second.stock) throw Fail("库存不足")
        line.buyCount = count
        null
    }

    on("Point/DeletePointCart") { req ->
        val u = req.user()
        val ids = req.list("idList")
        if (ids.isEmpty()) throw Fail("请选择要删除的商品")
        Mall.carts.removeAll { it.userId == u.id && it.id in ids }
        null
    }

    on("Point/CreatePointTrade") { req ->
        val u = req.user()
        val address = Addresses.get(u, req.str("addressId"))
        val ids = req.list("cartIds")
        if (ids.isEmpty()) throw Fail("请选择要兑换的商品")
        val lines = ids.map { id -> Mall.carts.firstOrNull { it.userId == u.id && it.id == id } ?: throw Fail("购物车商品不存在") }
        lines.forEach { if (it.buyCount > Mall.sku(it.skuId)!!.second.stock) throw Fail("库存不足") }
        val total = lines.sumOf { it.buyCount * Mall.sku(it.skuId)!!.second.point }
        if (req.str("totalPoint") != total.toString()) throw Fail("订单积分有误，请重新提交")
        if (u.pointValue < total) throw Fail("积分不足")
        val number = Mall.number("PT")
        Accounts.addPoints(u, -total, "积分兑换", number)
        lines.forEach { Mall.sku(it.skuId)!!.second.stock -= it.buyCount }
        Mall.orders.add(PointOrder(StubServer.nextId().toString(), u.id, number, address.copy(),
            lines.map { OrderLine(StubServer.nextId().toString(), it.skuId, it.buyCount, Mall.sku(it.skuId)!!.second.point) },
            total, 0, StubServer.now()))
        Mall.carts.removeAll(lines)
        null
    }

    on("Point/GetPointTradeList") { req ->
        val u = req.user()
        val states = if (req.int("outType") == 1) listOf(1, 3) else listOf(0, 2)
        arr(req.page(Mall.orders.filter { it.userId == u.id && it.tradeState in states }.reversed()).map { Mall.orderJson(it) })
    }

    on("Point/GetPointTradeDetail") { req -> arr(listOf(Mall.orderJson(Mall.order(req.user(), req.str("id"))))) }

    on("Point/CancelPointTrade") { req ->
        val u = req.user()
        val o = Mall.order(u, req.str("id"))
        if (o.tradeState != 0) throw Fail("该订单无法取消")
        o.tradeState = 2
        o.cancelTime = StubServer.now()
        o.cancelReason = req.str("reasonMsg") ?: ""
        o.lines.forEach { Mall.sku(it.skuId)!!.second.stock += it.buyCount }
        Accounts.addPoints(u, o.payTotalPoint, "积分订单取消", o.tradeNumber)
        null
    }

    on("Point/BackPointTrade") { req ->
        val u = req.user()
        val o = Mall.order(u, req.str("id"))
        if (o.tradeState != 1) throw Fail("该订单无法申请退货")
        val reason = req.str("reasonMsg")?.trim() ?: ""
        if (reason.isEmpty()) throw Fail("请填写退货原因")
        val counts = req.body.getAsJsonArray("skuCount")?.map { it.asJsonObject } ?: emptyList()
        val lines = counts.map { c ->
            val line = o.lines.firstOrNull { it.detailId == c.get("detailId")?.asString } ?: throw Fail("退货商品有误")
            val n = c.get("backCount")?.asInt ?: 0
            if (n < 1 || n > line.buyCount - line.backCount) throw Fail("退货数量有误")
            BackLine(line, n)
        }.filter { it.count > 0 }
        if (lines.isEmpty()) throw Fail("请选择退货商品")
        lines.forEach { it.line.backCount += it.count }
        val b = PointBack(StubServer.nextId().toString(), u.id, o, Mall.number("TH"), reason, req.list("reasonImg"),
            lines, 0, StubServer.now())
        Mall.backs.add(b)
        o.tradeState = 3
        o.backTradeId = b.id
        o.backCreateTime = b.createTime
        null
    }

    on("Point/GetPointBackList") { req ->
        val u = req.user()
        arr(req.page(Mall.backs.filter { it.userId == u.id }.reversed()).map { Mall.backJson(it) })
    }

    on("Point/GetPointBackDetail") { req -> Mall.backJson(Mall.back(req.user(), req.str("id"))) }

    on("Point/SendBackPointTrade") { req ->
        val b = Mall.back(req.user(), req.str("id"))
        if (b.backState != 2) throw Fail("当前退单无需寄货")
        val f = listOf("senderName", "senderPhone", "senderExpressName", "senderExpressCode").map { req.str(it)?.trim() ?: "" }
        if (f.any { it.isEmpty() }) throw Fail("请填写完整的寄件信息")
        b.senderName = f[0]; b.senderPhone = f[1]; b.senderExpressName = f[2]; b.senderExpressCode = f[3]
        b.senderTime = StubServer.now()
        b.backState = 3
        null
    }

    on("SystemCommon/GetPointRule") { _ -> obj("configText" to Mall.pointRule) }

    // The operator ships an order: {id, expressCompanyName, expressNumber}.
    on("stub/mall/ship") { req ->
        val o = Mall.orders.firstOrNull { it.id == req.str("id") } ?: throw Fail("订单不存在")
        if (o.tradeState != 0) throw Fail("该订单无法发货")
        o.expressCompanyName = req.str("expressCompanyName") ?: throw Fail("请填写快递公司")
        o.expressNumber = req.str("expressNumber") ?: throw Fail("请填写快递单号")
        o.expressTime = StubServer.now()
        o.tradeState = 1
        null
    }

    // The operator judges a return: {id, pass (true: 待寄货, false: 审核失败), reason}.
    on("stub/mall/judge") { req ->
        val b = Mall.backs.firstOrNull { it.id == req.str("id") } ?: throw Fail("退单不存在")
        if (b.backState != 0) throw Fail("该退单已审核")
        val pass = req.str("pass") == "true"
        b.checkResult = if (pass) 1 else 2
        b.checkReason = req.str("reason") ?: ""
        b.checkTime = StubServer.now()
        b.backState = if (pass) 2 else 1
        if (!pass) {
            b.lines.forEach { it.line.backCount -= it.count }
            b.order.tradeState = 1
        }
        null
    }
}

private fun on(path: String, handler: (Req) -> Any?) = StubServer.on(path, handler)
