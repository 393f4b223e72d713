/*
 * Wraps every mall network call in the same steps. It builds a JSON body from an ArrayMap with
 * Gson when the endpoint takes parameters, obtains MallService from NetWorkManager, and applies
 * the io_main_OT scheduler transformer. It then subscribes an observer, adds that observer's
 * disposable to dis, and returns the observer's LiveData. Each call returns a new LiveData, so
 * callers must observe the instance they get back. Category lists and goods detail come back as
 * typed beans, while every other call yields a raw string for the caller to parse. The only state
 * shared between calls is dis.
 */
package com.wl.mall

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.google.gson.Gson
import com.wl.mall.api.MallService
import com.wl.mall.bean.GoodsDetail
import com.wl.mall.bean.PointMallClassBean
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class MallDataSource {

    /**
     * Gathers the subscription of every request so its owner can dispose them together; nothing in
     * this class clears it.
     */
    var dis = CompositeDisposable()

    fun getPointMallClassList(): MutableLiveData<Result<List<PointMallClassBean>>> {
        // The typed observer turns the response into a List<PointMallClassBean> result; the
        // string-based calls below use RxNetObserverString instead.
        val observer = RxNetObserver<List<PointMallClassBean>>()

        NetWorkManager.getService(MallService::class.java)
            .getPointMallClassList()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        // disposable may be null, and in that case the request is simply not tracked in dis.
        observer.disposable?.let { dis.add(it) }
        // The returned LiveData is the one the observer fills once the response or error arrives.
        return observer.get()
    }

    fun getGoodsList(id: String?, pageIndex: Int): MutableLiveData<Result<String>> {
        val params = ArrayMap<String, Any?>()
        params.put("classId", id)
        params.put("pageIndex", pageIndex)
        // pageSize is fixed at 10, so callers only choose which page, through pageIndex.
        params.put("pageSize", 10)
        // The JSON object carries the keys classId, pageIndex and pageSize, taken from the map
        // above.
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(params)
        )
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .getGoodsList(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    fun getGoodsDetail(goodId: String?): MutableLiveData<Result<GoodsDetail>> {
        val params = ArrayMap<String, Any?>()
        params.put("id", goodId)
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(params)
        )
        val observer = RxNetObserver<GoodsDetail>()
        NetWorkManager.getService(MallService::class.java)
            .getGoodsDetail(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    /**
     * Takes no request body, and returns the raw response string for the caller to parse.
     */
    fun getUserInfo(): MutableLiveData<Result<String>> {
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .getUserInfo()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }


    /**
     * Always asks for page 1 with 20 items, so at most the first 20 cart entries are requested.
     */
    fun getCartList(): MutableLiveData<Result<String>> {
        val params = ArrayMap<String, Any?>()
        params.put("pageIndex", 1)
        params.put("pageSize", 20)
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(params)
        )
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .getCartList(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    fun addCart(id: String, num: String): MutableLiveData<Result<String>> {
        val params = ArrayMap<String, Any?>()
        params.put("skuId", id)
        // buyCount is sent here as the caller's string, so Gson writes it as a JSON string, while
        // editCart sends it as a number.
        params.put("buyCount", num)
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(params)
        )
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .addCart(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    /**
     * Identifies the entry by cartId and sends the new buyCount as an Int.
     */
    fun editCart(id: String,buyCount: Int): MutableLiveData<Result<String>> {
        val params = ArrayMap<String, Any?>()
        params.put("cartId", id)
        params.put("buyCount", buyCount)
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(params)
        )
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .editCart(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    fun deleteCart(list: List<String>): MutableLiveData<Result<String>> {
        val params = ArrayMap<String,Any?>()
        // Gson writes the list as a JSON array under idList; for example, two ids give a
        // two-element array.
        params.put("idList", list)
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(params)
        )
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .deleteCart(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    /**
     * remarks defaults to null and goes out as buyerMsg. cartIds carries the chosen cart entries,
     * and totalPoint is passed through as the caller's string.
     */
    fun createOrder(addressId: String?,list: List<String>,totalPoint: String,remarks: String? = null): MutableLiveData<Result<String>> {
        val params = ArrayMap<String,Any?>()
        params.put("addressId", addressId)
        params.put("cartIds", list)
        params.put("totalPoint", totalPoint)
        params.put("buyerMsg", remarks)
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(params)
        )
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .createPointOrder(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }

    /**
     * Like getUserInfo, it takes no body and returns the raw response string.
     */
    fun getPointRule(): MutableLiveData<Result<String>> {
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java)
            .getPointRule()
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let { dis.add(it) }
        return observer.get()
    }
}
