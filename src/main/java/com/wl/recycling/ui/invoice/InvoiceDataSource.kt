/*
 * Sends this module's invoice requests. Each method turns its parameters into a JSON map and posts
 * it through the matching MainService call on the io_main_OT schedulers. It then hands back the
 * LiveData of a newly created RxNetObserverString, which carries the Result. The observer's
 * disposable, when set, is added to the shared dis, so disposing dis cancels every request from
 * this instance that is still running.
 */
package com.wl.recycling.ui.invoice

import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.google.gson.Gson
import com.wl.recycling.api.MainService
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class InvoiceDataSource {

    var dis = CompositeDisposable()

    //获取发票列表
    fun getInvoiceList(pageIndex: Int): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        map["pageIndex"] = pageIndex
        // Page size is fixed at 10 and pageIndex goes through unchanged, so pageIndex 2 sends a
        // body with pageIndex 2 and pageSize 10.
        map["pageSize"] = 10
        val rxNetObserverString = RxNetObserverString()
        val body =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val service = NetWorkManager.getService(
            MainService::class.java
        )
        service.getInvoiceList(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserverString)
        // Added only if the observer has set a disposable by the time subscribe returns. Otherwise
        // this request is not tracked in dis.
        rxNetObserverString.disposable?.let { dis.add(it) }
        // Returned at once, before any response arrives, and the caller observes it for the later
        // Result.
        return rxNetObserverString.get()
    }

    //获取已支付且未开票的订单
    fun getOrderList(pageIndex: Int): MutableLiveData<Result<String>> {
        val map = HashMap<String, Any>()
        map["pageIndex"] = pageIndex
        map["pageSize"] = 10
        // Besides paging, the body filters on stateForQuery 0, hadInvoiced false and hadPayed
        // true.
        map["stateForQuery"] = 0
        map["hadInvoiced"] = false
        map["hadPayed"] = true
        val rxNetObserverString = RxNetObserverString()
        val body =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val service = NetWorkManager.getService(
            MainService::class.java
        )
        service.getOrderList(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserverString)
        rxNetObserverString.disposable?.let { dis.add(it) }
        return rxNetObserverString.get()
    }

    //提交申请
    fun applyInvoice(map: HashMap<String, Any>): MutableLiveData<Result<String>> {
        val rxNetObserverString = RxNetObserverString()
        // The caller's map is serialized as it stands, so its keys become the JSON fields one for
        // one. Gson writes an Int value such as invoiceType 1 as a number.
        val body =
            RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val service = NetWorkManager.getService(
            MainService::class.java
        )
        service.applyInvoice(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserverString)
        rxNetObserverString.disposable?.let { dis.add(it) }
        return rxNetObserverString.get()
    }

    //发票详情
    fun getInvoiceDetail(id: String): MutableLiveData<Result<String>> {
        val rxNetObserverString = RxNetObserverString()
        val map = HashMap<String, Any>()
        // The body holds the single key id.
        map["id"] = id
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val service = NetWorkManager.getService(
            MainService::class.java
        )
        service.invoiceDetail(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(rxNetObserverString)
        rxNetObserverString.disposable?.let { dis.add(it) }
        return rxNetObserverString.get()
    }

}
