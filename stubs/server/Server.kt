// Stand-in for the app's backend server (the real one is not available): a small HTTP server on
// localhost:8090 with state in memory, seeded from stubs/server/seed.json. Every answer is the envelope
// {"code":200,"msg":"...","data":...}; a failure has another code and a short Chinese msg.
// Outside actors (SMS gateway, rider, payment service, operator) use endpoints under /stub/.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Thrown by a handler: answered as {"code":code,"msg":msg,"data":null}. */
class Fail(msg: String, val code: Int = 400) : Exception(msg)

class Req(val path: String, val body: JsonObject, val token: String?, val parts: Map<String, ByteArray>) {
    /** The user of the `token` header. */
    fun user(): User = Accounts.byToken(token) ?: throw Fail("请先登录", 401)

    fun str(key: String): String? {
        val e = body.get(key) ?: return null
        if (e.isJsonNull) return null
        return if (e.isJsonPrimitive) e.asString else e.toString()
    }

    fun int(key: String, def: Int = 0): Int {
        val s = str(key) ?: return def
        return s.toIntOrNull() ?: s.toDoubleOrNull()?.toInt() ?: def
    }

    fun list(key: String): List<String> {
        val e = body.get(key) ?: return emptyList()
        if (e.isJsonArray) return e.asJsonArray.filter { !it.isJsonNull }
            .map { if (it.isJsonPrimitive) it.asString else it.toString() }
        val s = str(key) ?: return emptyList()
        return s.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Page of a list by pageIndex (1-based) and pageSize. */
    fun <T> page(all: List<T>, defSize: Int = 10): List<T> {
        val size = int("pageSize", defSize).let { if (it <= 0) defSize else it }
        val index = int("pageIndex", 1).let { if (it <= 0) 1 else it }
        return all.drop((index - 1) * size).take(size)
    }
}

object StubServer {
    const val PORT = 8090
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val handlers = HashMap<String, (Req) -> Any?>()
    private var server: HttpServer? = null
    private val ids = AtomicInteger(1000)
    val uploadDir: File by lazy {
        File(System.getProperty("java.io.tmpdir"), "stubserver-upload-" + System.nanoTime()).apply { mkdirs() }
    }

    val seed: JsonObject by lazy {
        val f = listOf(File("stubs/server/seed.json"), File("seed.json")).firstOrNull { it.isFile }
        if (f == null) JsonObject() else JsonParser.parseString(f.readText(Charsets.UTF_8)).asJsonObject
    }

    /** Seed part of one domain ("user", "mall", "recycling"). */
    fun seedOf(domain: String): JsonObject = seed.getAsJsonObject(domain) ?: JsonObject()

    fun nextId(): Int = ids.incrementAndGet()

    fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    fun on(path: String, handler: (Req) -> Any?) {
        synchronized(handlers) { handlers[path.trimStart('/')] = handler }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        // Another JVM (a parallel test run) may hold the port for a while: wait for it.
        val deadline = System.currentTimeMillis() + 300_000
        var s: HttpServer
        while (true) {
            try {
                s = HttpServer.create(InetSocketAddress("localhost", PORT), 0)
                break
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
        try {
            registerCommon()
            registerUser()
            registerMall()
            registerRecycling()
        } catch (e: Exception) {
            s.stop(0)
            throw e
        }
        s.createContext("/") { ex -> serve(ex) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubserver").apply { isDaemon = true } }
        s.start()
        server = s
    }

    private fun registerCommon() {
        on("SystemCommon/UploadFile") { req ->
            val bytes = req.parts["formFile"] ?: throw Fail("请选择要上传的文件")
            if (bytes.isEmpty()) throw Fail("文件为空")
            val name = "${nextId()}.jpg"
            File(uploadDir, name).writeBytes(bytes)
            "upload/$name"
        }
    }

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            val query = parseQuery(ex.requestURI.rawQuery)
            if (ex.requestMethod == "GET" && path.startsWith("upload/")) {
                val f = File(uploadDir, path.removePrefix("upload/"))
                if (f.isFile && f.parentFile == uploadDir) send(ex, 200, f.readBytes(), "image/jpeg")
                else send(ex, 404, "not found".toByteArray(), "text/plain")
                return
            }
            val raw = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val parts = HashMap<String, ByteArray>()
            var body = JsonObject()
            if (type.startsWith("multipart/")) {
                parseMultipart(raw, type, parts)
            } else if (raw.isNotEmpty()) {
                val el = try { JsonParser.parseString(String(raw, Charsets.UTF_8)) } catch (e: Exception) { JsonNull.INSTANCE }
                if (el.isJsonObject) body = el.asJsonObject
            }
            query.forEach { (k, v) -> if (!body.has(k)) body.addProperty(k, v) }
            val handler = synchronized(handlers) { handlers[path] }
            val token = ex.requestHeaders.getFirst("token")?.takeIf { it.isNotEmpty() }
            val env = JsonObject()
            if (handler == null) {
                env.addProperty("code", 404); env.addProperty("msg", "接口不存在"); env.add("data", JsonNull.INSTANCE)
            } else {
                try {
                    val data = synchronized(this) { handler(Req(path, body, token, parts)) }
                    env.addProperty("code", 200); env.addProperty("msg", "操作成功")
                    env.add("data", if (data is JsonElement) data else gson.toJsonTree(data))
                } catch (f: Fail) {
                    env.addProperty("code", f.code); env.addProperty("msg", f.message); env.add("data", JsonNull.INSTANCE)
                }
            }
            send(ex, 200, gson.toJson(env).toByteArray(Charsets.UTF_8), "application/json;charset=utf-8")
        } catch (e: Exception) {
            e.printStackTrace()
            val env = JsonObject()
            env.addProperty("code", 500); env.addProperty("msg", "服务器错误"); env.add("data", JsonNull.INSTANCE)
            try { send(ex, 200, gson.toJson(env).toByteArray(Charsets.UTF_8), "application/json;charset=utf-8") } catch (_: Exception) {}
        }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(q: String?): Map<String, String> {
        if (q.isNullOrEmpty()) return emptyMap()
        return q.split("&").filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
            else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }
    }

    /** Splits a multipart body into its parts by their `name`. */
    private fun parseMultipart(raw: ByteArray, type: String, parts: MutableMap<String, ByteArray>) {
        val boundary = type.split(";").map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
            ?.removePrefix("boundary=")?.trim('"') ?: return
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(raw, delim, 0)
        while (pos >= 0) {
            var start = pos + delim.size
            if (start + 1 < raw.size && raw[start] == '-'.code.toByte() && raw[start + 1] == '-'.code.toByte()) break
            start += 2 // CRLF
            val next = indexOf(raw, delim, start)
            if (next < 0) break
            val headerEnd = indexOf(raw, "\r\n\r\n".toByteArray(), start)
            if (headerEnd in start until next) {
                val headers = String(raw, start, headerEnd - start, Charsets.UTF_8)
                val name = Regex("(?:^|[;\\s])name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val contentEnd = next - 2 // CRLF before the delimiter
                if (name != null && contentEnd >= headerEnd + 4) {
                    val out = ByteArrayOutputStream()
                    out.write(raw, headerEnd + 4, contentEnd - (headerEnd + 4))
                    parts[name] = out.toByteArray()
                }
            }
            pos = next
        }
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        var i = from
        while (i <= a.size - b.size) {
            var j = 0
            while (j < b.size && a[i + j] == b[j]) j++
            if (j == b.size) return i
            i++
        }
        return -1
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("stub server on http://localhost:$PORT/")
        Thread.currentThread().join()
    }
}

/** Helper: a JSON object from pairs (nulls kept as JSON null). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    pairs.forEach { (k, v) -> o.add(k, if (v is JsonElement) v else StubServer.gson.toJsonTree(v)) }
    return o
}

fun arr(items: List<Any?>): JsonArray {
    val a = JsonArray()
    items.forEach { a.add(if (it is JsonElement) it else StubServer.gson.toJsonTree(it)) }
    return a
}
