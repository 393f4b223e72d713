/*
 * Robolectric tests of the network layer the data sources use. RxNetObserverString turns a raw
 * envelope into exactly one Result, and RxNetObserver does the same for a typed HttpResult. The
 * shared OkHttp client adds a token header read from the cacheDir ACache on every request. Uploads
 * go through CommonService to the stub server. io_main_OT moves delivery to the main thread, so
 * each check sleeps and idles the main looper until the LiveData holds a value.
 */
package com.valrizo.common

import android.os.Looper
import androidx.lifecycle.LiveData
import com.sun.net.httpserver.HttpServer
import com.valrizo.common.bean.HttpResult
import com.valrizo.common.bean.Result
import com.valrizo.common.cache.ACache
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

/** The network rules the data sources rest on: one Result per envelope, the token header, the upload. */
@RunWith(RobolectricTestRunner::class)
class CommonNetTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Polls every 10 ms: the sleep lets the io thread finish, and idling runs the delivery posted
     * to the main looper. Null counts as no result yet, and after 10 s the check fails with "no
     * result".
     */
    private fun <T> await(live: LiveData<T>): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (live.value == null) {
            check(System.currentTimeMillis() < deadline) { "no result" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return live.value!!
    }

    /** The body as a String endpoint hands it on, the way the data sources subscribe. */
    private fun viaString(body: Observable<String>): Result<String> {
        // Every emission is recorded through observeForever, which needs no lifecycle owner. After
        // the first emission, a further 50 ms wait and idle let any second one arrive, so a size
        // of 1 proves exactly one Result.
        val observer = RxNetObserverString()
        body.compose(RxSchedulersHelper.io_main_OT()).subscribe(observer)
        val results = mutableListOf<Result<String>>()
        observer.get().observeForever { results.add(it) }
        await(observer.get())
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, results.size)
        return results[0]
    }

    private fun envelope(json: String) = viaString(Observable.just(json))

    @Test
    fun eachEnvelopeBecomesExactlyOneResult() {
        // Object data comes back as its JSON text, with the escaped quote kept.
        assertEquals(Result.Success("""{"id":7,"name":"a\"b"}"""), envelope("""{"code":200,"msg":"ok","data":{"id":7,"name":"a\"b"}}"""))
        assertEquals(Result.Success("""[{"id":1},{"id":2}]"""), envelope("""{"code":200,"msg":"ok","data":[{"id":1},{"id":2}]}"""))
        // String data comes back without its quotes.
        assertEquals(Result.Success("R2024"), envelope("""{"code":200,"msg":"ok","data":"R2024"}"""))
        // Null data and missing data both become a Success of "".
        assertEquals(Result.Success(""), envelope("""{"code":200,"msg":"ok","data":null}"""))
        assertEquals(Result.Success(""), envelope("""{"code":200,"msg":"ok"}"""))
        // A code other than 200 becomes a Failure carrying the envelope's code and msg.
        assertEquals(Result.Failure(401, "请先登录"), envelope("""{"code":401,"msg":"请先登录","data":null}"""))
        // A body that is not JSON, or an error on the stream itself, becomes Error.
        assertTrue(envelope("<html>bad gateway</html>") is Result.Error)
        assertTrue(viaString(Observable.error(IOException("refused"))) is Result.Error)

        val typed = RxNetObserver<Any>()
        // The typed observer maps code 500 with no message or data to Failure.
        Observable.just(HttpResult<Any>(500, null, null)).compose(RxSchedulersHelper.io_main_OT()).subscribe(typed)
        assertTrue(await(typed.get()) is Result.Failure)

        // Disposed right after subscribing (the view model cleared): nothing arrives.
        val dropped = RxNetObserverString()
        Observable.just("""{"code":200,"data":"x"}""").compose(RxSchedulersHelper.io_main_OT()).subscribe(dropped)
        // The observer keeps its Disposable from subscribing. Disposing it before delivery leaves
        // the LiveData null.
        dropped.disposable!!.dispose()
        // Waits long enough for the io work to have emitted if it were still attached.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dropped.get().value)
    }

    @Test
    fun tokenHeaderFollowsWhatACacheHolds() {
        val seen = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { ex ->
            seen.put(ex.requestHeaders.getFirst("token") ?: "<none>")
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/"
            fun call(): String {
                // Goes through NetWorkManager's client, so its header logic applies. execute is
                // synchronous, and take blocks until the handler has recorded the header.
                NetWorkManager.getHttpClient()!!.newCall(Request.Builder().url(url).build()).execute().close()
                return seen.take()
            }
            val store = ACache.get(app.cacheDir)
            // The header tracks the store on every call: absent, then t-1, then replaced by t-2,
            // then gone after clear. So the token is read per request, not fixed when the client
            // is built.
            assertEquals("<none>", call())
            store.put("token", "t-1")
            assertEquals("t-1", call())
            store.put("token", "t-2")
            assertEquals("t-2", call())
            store.clear()
            assertEquals("<none>", call())
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun uploadAnswersTheStoredPathOrTheServersRefusal() {
        fun upload(bytes: ByteArray): Result<Any> {
            val file = File(app.cacheDir, "pic.png").apply { writeBytes(bytes) }
            // The form field is named "formFile" and typed image/jpg, as the upload endpoint
            // receives it.
            val part = MultipartBody.Part.createFormData("formFile", file.name, RequestBody.create(MediaType.parse("image/jpg"), file))
            val observer = RxNetObserver<Any>()
            NetWorkManager.getService(CommonService::class.java).uploadFile(part)
                .compose(RxSchedulersHelper.io_main_OT()).subscribe(observer)
            return await(observer.get())
        }
        // On success, data is the stored path prefixed with "upload/".
        val path = (upload(byteArrayOf(1, 2, 3)) as Result.Success).data.toString()
        assertTrue(path, path.startsWith("upload/"))
        // The file under uploadDir, at the path without its prefix, holds exactly the bytes sent.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(StubServer.uploadDir, path.removePrefix("upload/")).readBytes())
        // An empty file is refused with code 400 and its message, as a Failure rather than an
        // Error.
        assertEquals(Result.Failure(400, "文件为空"), upload(ByteArray(0)))
    }
}
