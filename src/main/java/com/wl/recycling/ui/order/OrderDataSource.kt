/*
 * Wraps the order endpoints of MainService and the upload endpoint of CommonService, turning each
 * call into LiveData the caller can observe. Every method builds a request and subscribes an
 * RxNetObserverString or RxNetObserver through the io_main_OT transform. It then adds the
 * observer's disposable to dis and returns that observer's LiveData at once, before any response
 * arrives. Except for upload, each request body is a HashMap serialised to JSON by Gson; upload
 * sends a multipart file instead.
 */
package com.wl.recycling.ui.order

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.CommonService
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.google.gson.Gson
import com.wl.recycling.api.MainService
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class OrderDataSource {

    /**
     * Collects the subscription of every request made through this instance so they can all be
     * disposed together. A disposable that is still null right after subscribe is not added.
     */
    var dis = CompositeDisposable()
    fun getOrderList(title: String, pageIndex: Int): MutableLiveData<Result<String>> {
        val apiMap = HashMap<String, Any>()
        // Maps the tab label to a stateForQuery code, and an unlisted label leaves the key out so
        // only paging fields are sent. For example, 待付款 with pageIndex 2 sends stateForQuery 3,
        // pageIndex 2 and pageSize 10.
        when (title) {
            "全部" -> apiMap["stateForQuery"] = 0
            "待付款" -> apiMap["stateForQuery"] = 3
            "待接单" -> apiMap["stateForQuery"] = 1
            "待评价" -> apiMap["stateForQuery"] = 4
            "服务中" -> apiMap["stateForQuery"] = 2
        }
        apiMap["pageIndex"] = pageIndex
        // Page size is fixed at 10 here and in getAfterSaleOrderList.
        apiMap["pageSize"] = 10
        val rxNetObserverString = RxNetObserverString()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(apiMap)
        )
        val service = NetWorkManager.getService(MainService::class.java)
        service.getOrderList(body).compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserverString)
        rxNetObserverString.disposable?.let { dis.add(it) }

        // The LiveData is returned empty and is filled when the observer receives the response or
        // an error.
        return rxNetObserverString.get()
    }

    fun getOrderDetail(orderId: String): MutableLiveData<Result<String>> {
        val apiMap = HashMap<String, Any>()
        apiMap["id"] = orderId
        val rxNetObserverString = RxNetObserverString()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(apiMap)
        )
        val service = NetWorkManager.getService(MainService::class.java)
        service.getOrderDetail(body).compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserverString)
        rxNetObserverString.disposable?.let { dis.add(it) }

        return rxNetObserverString.get()
    }

    fun cancelOrder(id: String): MutableLiveData<Result<String>> {
        val apiMap = HashMap<String, Any>()
        apiMap["id"] = id
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(apiMap)
        )
        val rxNetObserverString = RxNetObserverString()
        val service = NetWorkManager.getService(MainService::class.java)
        service.cancelOrder(body).compose(RxSchedulersHelper.io_main_OT()).subscribe(
            rxNetObserverString
        )
        rxNetObserverString.disposable?.let { dis.add(it) }
        return rxNetObserverString.get()
    }

    fun getAfterSaleOrderList(title: String, pageIndex: Int): MutableLiveData<Result<String>> {
        val apiMap = HashMap<String, Any>()
        // Same scheme as getOrderList with review states: 全部 0, 等待审核 1, 审核失败 2, 审核通过 3.
        when (title) {
            "全部" -> apiMap["stateForQuery"] = 0
            "审核失败" -> apiMap["stateForQuery"] = 2
            "审核通过" -> apiMap["stateForQuery"] = 3
            "等待审核" -> apiMap["stateForQuery"] = 1
        }
        apiMap["pageIndex"] = pageIndex
        apiMap["pageSize"] = 10
        val rxNetObserverString = RxNetObserverString()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(apiMap)
        )
        val service = NetWorkManager.getService(MainService::class.java)
        service.getAfterSaleOrderList(body).compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserverString)
        rxNetObserverString.disposable?.let { dis.add(it) }

        return rxNetObserverString.get()

    }

    /**
     * The caller's map is serialised as it is, so this method adds no fields of its own.
     */
    fun commentOrder(map: HashMap<String, Any>): MutableLiveData<Result<Any>> {
        // The result is typed Result<Any> rather than the Result<String> returned by the list and
        // detail calls.
        val rxNetObserver = RxNetObserver<Any>()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(map)
        )
        val service = NetWorkManager.getService(MainService::class.java)
        service.commentOrder(body).compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserver)
        rxNetObserver.disposable?.let { dis.add(it) }

        return rxNetObserver.get()
    }

    /** 申述/申诉 */
    fun applyComplain(orderId: String, title: String, content: String, imageUrl: String): MutableLiveData<Result<Any>> {
        val apiMap = HashMap<String, Any>()
        apiMap["tradeId"] = orderId
        apiMap["complainTitle"] = title
        apiMap["complainContent"] = content
        // An empty imageUrl is still sent, as an empty complainImages value, rather than being
        // left out.
        apiMap["complainImages"] = imageUrl
        val rxNetObserver = RxNetObserver<Any>()
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(apiMap)
        )
        val service = NetWorkManager.getService(MainService::class.java)
        service.applyComplain(body).compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserver)
        rxNetObserver.disposable?.let { dis.add(it) }

        return rxNetObserver.get()
    }

    fun upload(path: String): MutableLiveData<Result<Any>>? {
        val file = File(path)
        // For a missing file the method returns null without making a request, so callers get null
        // instead of LiveData to observe.
        if (file.exists()) {
            val requestFile: RequestBody =
                RequestBody.create(MediaType.parse("image/jpg"), file)
            // The part is named formFile and keeps the local file name; the image/jpg type is sent
            // whatever the file's real format.
            val body = MultipartBody.Part.createFormData("formFile", file.name, requestFile)
            val service = NetWorkManager.getService(CommonService::class.java)
            val rxNetObserver = RxNetObserver<Any>()
            service.uploadFile(body).compose(RxSchedulersHelper.io_main_OT())
                .subscribe(rxNetObserver)
            rxNetObserver.disposable?.let {
                dis.add(it)
            }
            return rxNetObserver.get()
        }
        return null

    }

}
