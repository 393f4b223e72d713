// Stand-in for the app's backend server: accounts (SMS codes, register, login, tokens, third-party
// sign-in and binding, passwords, phone, profile, face), addresses, point records, violations, push id.
// Outside actors: the SMS gateway (stub/sms/last) and the recycling machines (stub/machine/...).
package stubserver

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Base64
import java.util.Random
import java.util.UUID

data class User(
    var id: Int,
    var phoneNumber: String,
    var password: String = "",
    var nickName: String = "",
    var realName: String = "",
    var headImage: String = "",
    var pointValue: Int = 0,
    var wxOpenId: String = "",
    var wxUnionId: String = "",
    var aliUserId: String = "",
    var faceImage: String = "",
    var pushId: String = "",
    var gender: String = "",
    var createTime: String = StubServer.now(),
    var loginTime: String = ""
)

data class PointRecord(
    val id: String, val userId: Int, val changeType: Int, val changeTypeDesc: String,
    val changeValue: Int, val changeContent: String, val outRelation: String, val createTime: String
)

data class Address(
    var id: String, var userId: Int, var addressType: Int = 1,
    var provCode: String = "", var provName: String = "", var cityCode: String = "", var cityName: String = "",
    var distCode: String = "", var distName: String = "", var detailArea: String = "",
    var contactName: String = "", var phoneNumber: String = "",
    var latitude: Double = 0.0, var longitude: Double = 0.0,
    var isDefault: Boolean = false, var createTime: String = StubServer.now(),
    var lastActiveTime: String = StubServer.now(), var deleteTime: String = ""
) {
    val accountId: String get() = userId.toString()
}

data class Violation(
    val id: String, val userId: Int, val machineRecordId: String, val code: String, val name: String,
    val provName: String, val cityName: String, val distName: String, val distCode: String,
    val detailArea: String, val imageUrl: String, val videoUrl: String, val createTime: String
)

object Accounts {
    val users: MutableList<User> = ArrayList()
    val tokens = HashMap<String, Int>()
    /** The SMS gateway: last code sent to each phone. */
    val smsCodes = HashMap<String, String>()
    val pointRecords: MutableList<PointRecord> = ArrayList()
    private val random = Random()

    fun byPhone(p: String): User? = users.firstOrNull { it.phoneNumber == p }
    fun byToken(t: String?): User? = t?.let { tokens[it] }?.let { id -> users.firstOrNull { it.id == id } }

    fun create(phone: String, password: String = ""): User {
        val u = User(StubServer.nextId(), phone, password, nickName = "用户" + phone.takeLast(4))
        users.add(u)
        return u
    }

    fun issueToken(u: User): String {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = u.id
        u.loginTime = StubServer.now()
        return t
    }

    fun addPoints(u: User, delta: Int, name: String, orderNo: String) {
        u.pointValue += delta
        pointRecords.add(PointRecord(StubServer.nextId().toString(), u.id, if (delta >= 0) 1 else 2, name,
            delta, orderNo, orderNo, StubServer.now()))
    }

    fun sendSms(phone: String?): String {
        if (phone == null || !Regex("1\\d{10}").matches(phone)) throw Fail("手机号码格式不正确")
        val code = String.format("%06d", random.nextInt(1000000))
        smsCodes[phone] = code
        return code
    }

    /** Checks and uses up the code last sent to the phone. */
    fun checkSms(phone: String?, code: String?) {
        if (code.isNullOrEmpty()) throw Fail("验证码不能为空")
        if (phone == null || smsCodes[phone] != code) throw Fail("验证码错误")
        smsCodes.remove(phone)
    }

    fun info(u: User, token: String): JsonObject = obj(
        "id" to u.id.toString(), "aliUserId" to u.aliUserId, "createTime" to u.createTime,
        "firstTradeTime" to "", "gender" to u.gender, "hadPassword" to u.password.isNotEmpty(),
        "headImage" to u.headImage, "lastTradeTime" to "", "loginTime" to u.loginTime,
        "nickName" to u.nickName, "phoneNumber" to u.phoneNumber, "pointValue" to u.pointValue,
        "realName" to u.realName, "token" to token, "tradeAvgMoney" to 0, "tradeAvgPoint" to 0,
        "tradeTotalCount" to 0, "tradeTotalMoney" to 0, "tradeTotalPoint" to 0,
        "wxOpenId" to u.wxOpenId, "wxUnionId" to u.wxUnionId, "faceImage" to u.faceImage
    )
}

object Addresses {
    val list: MutableList<Address> = ArrayList()

    fun get(u: User, id: Any?): Address {
        val key = id?.toString()?.removeSuffix(".0") ?: throw Fail("地址不存在")
        val a = list.firstOrNull { it.id == key } ?: throw Fail("地址不存在")
        if (a.userId != u.id) throw Fail("地址不存在")
        return a
    }
}

object Violations {
    val list: MutableList<Violation> = ArrayList()
}

private fun hash(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

private fun checkNewPassword(pwd: String?, pwd2: String?): String {
    if (pwd.isNullOrEmpty() || pwd.length < 6) throw Fail("密码不能少于6位")
    if (pwd != pwd2) throw Fail("两次输入的密码不一致")
    return pwd
}

private fun seedUsers() {
    val s = StubServer.seedOf("user")
    s.getAsJsonArray("users")?.forEach { e ->
        val o = e.asJsonObject
        val u = Accounts.create(o.get("phoneNumber").asString, o.get("password")?.asString ?: "")
        o.get("nickName")?.let { u.nickName = it.asString }
        o.get("realName")?.let { u.realName = it.asString }
        o.get("pointValue")?.let { u.pointValue = it.asInt }
    }
    s.getAsJsonArray("addresses")?.forEach { e ->
        val o = e.asJsonObject
        val u = Accounts.byPhone(o.get("owner").asString) ?: return@forEach
        val a = StubServer.gson.fromJson(o, Address::class.java)
        a.id = StubServer.nextId().toString(); a.userId = u.id
        a.createTime = StubServer.now(); a.lastActiveTime = a.createTime; a.deleteTime = ""
        Addresses.list.add(a)
    }
    s.getAsJsonArray("violations")?.forEach { e ->
        val o = e.asJsonObject
        val u = Accounts.byPhone(o.get("owner").asString) ?: return@forEach
        recordViolation(u, o)
    }
}

private fun recordViolation(u: User, o: JsonObject): Violation {
    fun f(k: String) = o.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
    val code = f("code").ifEmpty { throw Fail("设备编号不能为空") }
    // Fill the place from the recycling machines of the seed when the request leaves it out.
    val machine = StubServer.seedOf("recycling").getAsJsonArray("machines")
        ?.map { it.asJsonObject }?.firstOrNull { it.get("code")?.asString == code }
    fun m(k: String) = f(k).ifEmpty { machine?.get(k)?.takeIf { !it.isJsonNull }?.asString ?: "" }
    val v = Violation(StubServer.nextId().toString(), u.id, StubServer.nextId().toString(), code, m("name"),
        m("provName"), m("cityName"), m("distName"), m("distCode"), m("detailArea"), f("imageUrl"), f("videoUrl"),
        f("createTime").ifEmpty { StubServer.now() })
    Violations.list.add(v)
    return v
}

fun registerUser() {
    seedUsers()

    on("SystemCommon/SendSmsCheckCode") { req -> Accounts.sendSms(req.str("phoneNumber")); null }

    on("UserAccount/RegistByPhone") { req ->
        val phone = req.str("phoneNumber") ?: throw Fail("手机号码不能为空")
        if (Accounts.byPhone(phone) != null) throw Fail("该手机号已注册")
        val pwd = req.str("password")
        if (pwd.isNullOrEmpty() || pwd.length < 6) throw Fail("密码不能少于6位")
        Accounts.checkSms(phone, req.str("smsCode"))
        Accounts.create(phone, pwd)
        null
    }

    on("UserAccount/LoginByPhone") { req ->
        val phone = req.str("phoneNumber") ?: throw Fail("手机号码不能为空")
        val pwd = req.str("password")
        val u = if (!pwd.isNullOrEmpty()) {
            val u = Accounts.byPhone(phone) ?: throw Fail("该手机号未注册")
            if (u.password.isEmpty()) throw Fail("您还未设置密码，请用验证码登录")
            if (u.password != pwd) throw Fail("密码错误")
            u
        } else {
            Accounts.checkSms(phone, req.str("smsCode"))
            Accounts.byPhone(phone) ?: Accounts.create(phone)
        }
        Accounts.info(u, Accounts.issueToken(u))
    }

    on("SystemCommon/WechatAppGetUserInfo") { req ->
        val code = req.str("code")?.takeIf { it.isNotEmpty() } ?: throw Fail("授权码不能为空")
        // WeChat authorisation codes are single-use and must be exchanged with WeChat's servers,
        // but this stub accepts any non-empty code, never uses it up, and derives the ids and
        // nickname from a hash of it, so the same code always yields the same user.
        val h = hash("wx:$code")
        obj("city" to "", "country" to "CN", "headimgurl" to "", "nickName" to "微信用户" + h.take(4),
            "openId" to "wxo_" + h.take(24), "privilege" to emptyList<String>(), "province" to "",
            "sex" to "0", "unionId" to "wxu_" + h.take(24))
    }

    on("SystemCommon/AlipayAppAuthInfo") { _ ->
        val content = "apiname=com.alipay.account.auth&app_id=$ALI_APP_ID&app_name=mc&auth_type=AUTHACCOUNT" +
            "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=$ALI_PID" +
            "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + StubServer.nextId()
        // Alipay expects the sign to be an RSA2 signature over the content, made with the app's
        // private key. Here it is the first 44 characters of Base64 over the hex SHA-256 of the
        // content, so it is not a signature Alipay could verify.
        val info = content + "&sign=" + Base64.getEncoder().encodeToString(hash(content).toByteArray()).take(44)
        // Alipay's side: the user who authorises this request gets an auth code for it, and the open id
        // of this app and partner.
        aliAuthCodes[hash("code:$info").take(32)] = "ao" + hash("open:$ALI_APP_ID|$ALI_PID").take(30)
        info
    }

    on("SystemCommon/AlipayAppGetUserInfo") { req ->
        val code = req.str("code")?.takeIf { it.isNotEmpty() } ?: throw Fail("授权码不能为空")
        val openId = aliAuthCodes[code] ?: throw Fail("授权码无效")
        obj("city" to "", "gender" to 0, "headImg" to "", "nickName" to "支付宝用户" + openId.takeLast(4),
            "openId" to openId, "province" to "")
    }

    on("UserAccount/LoginByThird") { req ->
        val type = req.int("type", -1)
        val thirdId = req.str("thirdId")?.takeIf { it.isNotEmpty() } ?: throw Fail("授权信息异常")
        val u = when (type) {
            0 -> Accounts.users.firstOrNull { it.wxUnionId == thirdId }
            1 -> Accounts.users.firstOrNull { it.aliUserId == thirdId }
            else -> throw Fail("登录类型错误")
        }
        if (u == null) obj("token" to "", "accountInfo" to null, "isNeedRegist" to true)
        else {
            val token = Accounts.issueToken(u)
            obj("token" to token, "accountInfo" to Accounts.info(u, token), "isNeedRegist" to false)
        }
    }

    on("UserAccount/BindThirdInfo") { req ->
        val u = req.user()
        val type = req.int("type", -1)
        val thirdId = req.str("thirdId")?.takeIf { it.isNotEmpty() } ?: throw Fail("授权信息异常")
        val other = Accounts.users.firstOrNull { it !== u && (if (type == 0) it.wxUnionId else it.aliUserId) == thirdId }
        if (other != null) throw Fail("该账号已绑定其他用户")
        when (type) {
            0 -> { u.wxUnionId = thirdId; u.wxOpenId = req.str("wxOpenId") ?: "" }
            1 -> u.aliUserId = thirdId
            else -> throw Fail("绑定类型错误")
        }
        req.str("nickName")?.takeIf { it.isNotEmpty() && u.nickName == "用户" + u.phoneNumber.takeLast(4) }?.let { u.nickName = it }
        req.str("headImage")?.takeIf { it.isNotEmpty() && u.headImage.isEmpty() }?.let { u.headImage = it }
        req.str("gender")?.takeIf { u.gender.isEmpty() }?.let { u.gender = it }
        Accounts.issueToken(u)
    }

    on("UserAccount/FirstSetPassword") { req ->
        val u = req.user()
        if (u.password.isNotEmpty()) throw Fail("您已设置过密码")
        u.password = checkNewPassword(req.str("newPassword"), req.str("newRePassword"))
        null
    }

    on("UserAccount/ChangePasswords") { req ->
        val u = req.user()
        if (u.password != (req.str("oldPassword") ?: "")) throw Fail("原密码错误")
        u.password = checkNewPassword(req.str("newPassword"), req.str("newRePassword"))
        null
    }

    on("UserAccount/ChangePhoneNumber") { req ->
        val u = req.user()
        val old = req.str("oldPhoneNumber")
        if (old != u.phoneNumber) throw Fail("原手机号不正确")
        val new = req.str("newPhoneNumber") ?: throw Fail("新手机号不能为空")
        if (Accounts.byPhone(new) != null) throw Fail("该手机号已注册")
        Accounts.checkSms(old, req.str("oldCode"))
        Accounts.checkSms(new, req.str("newCode"))
        u.phoneNumber = new
        null
    }

    on("UserAccount/GetDetail") { req -> Accounts.info(req.user(), req.token ?: "") }

    on("UserAccount/UpdateAccountInfo") { req ->
        val u = req.user()
        req.str("nickName")?.takeIf { it.isNotEmpty() }?.let { u.nickName = it }
        req.str("headImage")?.takeIf { it.isNotEmpty() }?.let { u.headImage = it }
        req.str("realName")?.takeIf { it.isNotEmpty() }?.let { u.realName = it }
        null
    }

    on("UserAccount/UserBindFace") { req ->
        val u = req.user()
        val url = req.str("faceImgUrl")
        if (url.isNullOrEmpty() && req.str("faceImage").isNullOrEmpty()) throw Fail("人脸照片不能为空")
        u.faceImage = url ?: ""
        null
    }

    on("UserAccount/AddressGetList") { req ->
        val u = req.user()
        val kw = req.str("keyWord")?.trim() ?: ""
        var mine = Addresses.list.filter { it.userId == u.id }
        if (kw.isNotEmpty()) mine = mine.filter {
            listOf(it.contactName, it.phoneNumber, it.provName, it.cityName, it.distName, it.detailArea).any { f -> f.contains(kw) }
        }
        mine = when (req.int("type", 0)) {
            1 -> mine.filter { it.isDefault }
            2 -> mine.sortedByDescending { it.lastActiveTime }
            else -> mine.sortedByDescending { it.isDefault }
        }
        req.page(mine, 20).map { a ->
            StubServer.gson.toJsonTree(a).asJsonObject.also { it.remove("userId"); it.addProperty("accountId", a.accountId) }
        }
    }

    on("UserAccount/AddressUpdate") { req ->
        val u = req.user()
        fun s(k: String) = req.str(k) ?: ""
        if (s("contactName").isEmpty()) throw Fail("联系人不能为空")
        if (s("phoneNumber").isEmpty()) throw Fail("联系人手机号不能为空")
        if (s("detailArea").isEmpty()) throw Fail("详细地址不能为空")
        val id = req.str("id")
        val a = if (id.isNullOrEmpty()) {
            Address(StubServer.nextId().toString(), u.id, isDefault = Addresses.list.none { it.userId == u.id })
                .also { Addresses.list.add(it) }
        } else Addresses.get(u, id)
        a.addressType = req.int("addressType", a.addressType)
        a.provCode = s("provCode"); a.provName = s("provName"); a.cityCode = s("cityCode"); a.cityName = s("cityName")
        a.distCode = s("distCode"); a.distName = s("distName"); a.detailArea = s("detailArea")
        a.contactName = s("contactName"); a.phoneNumber = s("phoneNumber")
        a.latitude = req.str("latitude")?.toDoubleOrNull() ?: 0.0
        a.longitude = req.str("longitude")?.toDoubleOrNull() ?: 0.0
        a.lastActiveTime = StubServer.now()
        null
    }

    on("UserAccount/AddressDelete") { req ->
        val u = req.user()
        val a = Addresses.get(u, req.str("id"))
        Addresses.list.remove(a)
        if (a.isDefault) Addresses.list.firstOrNull { it.userId == u.id }?.isDefault = true
        null
    }

    on("Point/UserGetPointRecords") { req ->
        val u = req.user()
        req.page(Accounts.pointRecords.filter { it.userId == u.id }.reversed())
    }

    on("UserAccount/UserGetErrorPutList") { req ->
        val u = req.user()
        req.page(Violations.list.filter { it.userId == u.id }.reversed()).map {
            obj("id" to it.id, "machineRecordId" to it.machineRecordId, "code" to it.code, "name" to it.name,
                "provName" to it.provName, "cityName" to it.cityName, "distName" to it.distName,
                "distCode" to it.distCode, "detailArea" to it.detailArea, "createTime" to it.createTime)
        }
    }

    on("UserAccount/UserGetErrorPutDetail") { req ->
        val u = req.user()
        val v = Violations.list.firstOrNull { it.id == req.str("id") && it.userId == u.id } ?: throw Fail("记录不存在")
        val o = StubServer.gson.toJsonTree(v).asJsonObject
        o.remove("userId")
        o.addProperty("nickName", u.nickName)
        o.addProperty("phoneNumber", u.phoneNumber)
        o
    }

    on("UserAccount/UpdateRegistrationId") { req ->
        val u = req.user()
        u.pushId = req.str("registrationId")?.takeIf { it.isNotEmpty() } ?: throw Fail("推送ID不能为空")
        null
    }

    // The SMS gateway: the last code sent to a phone ({phoneNumber} or ?phone=).
    on("stub/sms/last") { req ->
        val phone = req.str("phoneNumber") ?: req.str("phone") ?: throw Fail("手机号码不能为空")
        Accounts.smsCodes[phone] ?: throw Fail("没有发给该手机号的验证码", 404)
    }

    // A recycling machine records a violation of the user with that phone
    // {phoneNumber, code (machine), name?, provName?, cityName?, distName?, distCode?, detailArea?, imageUrl, videoUrl}.
    on("stub/machine/violation") { req ->
        val u = Accounts.byPhone(req.str("phoneNumber") ?: "") ?: throw Fail("用户不存在")
        recordViolation(u, req.body).id
    }

    // A recycling machine credits points for a drop-off {phoneNumber, points, name?, orderNo?}.
    on("stub/machine/points") { req ->
        val u = Accounts.byPhone(req.str("phoneNumber") ?: "") ?: throw Fail("用户不存在")
        val points = req.int("points")
        if (points <= 0) throw Fail("积分必须大于0")
        Accounts.addPoints(u, points, req.str("name") ?: "投放奖励",
            req.str("orderNo") ?: ("M" + StubServer.nextId()))
        u.pointValue
    }
}

private const val ALI_APP_ID = "2021000000000000"
private const val ALI_PID = "2088000000000000"

/** Auth codes of the auth requests handed out → the Alipay open id of the user who authorised. */
private val aliAuthCodes = HashMap<String, String>()

private fun on(path: String, handler: (Req) -> Any?) = StubServer.on(path, handler)
