/*
 * Sends the point-mall order requests. Each method packs its arguments into a JSON request body (a
 * multipart part for upload), sends it through a service from NetWorkManager, and subscribes a new
 * observer using the io_main_OT transform. The method returns the observer's LiveData straight
 * away, so callers observe it for the later Result instead of blocking. Each subscription's
 * disposable, when present, goes into dis, the only state the methods share, so an owner can
 * cancel every pending request from one place. The methods do not depend on one another, and no
 * call order is needed.
 */
package com.wl.mall

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.valrizo.common.CommonService
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.google.gson.Gson
import com.wl.mall.api.MallService
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class OrderDataSource {
    /**
     * Shared by every request method. Clearing or disposing it cancels every subscription added so
     * far, and once disposed it disposes anything added later at once.
     */
    var dis: CompositeDisposable = CompositeDisposable()

    fun getOrderList(outType: Int, pageIndex: Int): MutableLiveData<Result<String>> {
        val data = ArrayMap<String, Any>()
        data.put("pageIndex", pageIndex)
        // Page size is fixed at 10. For outType 1 and pageIndex 3 the body carries pageIndex=3,
        // pageSize=10 and outType=1.
        data.put("pageSize", 10)
        data.put("outType", outType)
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(data))
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java).getPointOrderList(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        // The disposable is nullable. When it is null nothing is tracked, and this request cannot
        // be cancelled through dis.
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    fun getOrderDetail(orderId: String): MutableLiveData<Result<String>> {
        val data = ArrayMap<String, Any>()
        data.put("id", orderId)
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(data))
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java).getPointOrderDetail(body).compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    fun cancelOrder( orderId: String, reasonMsg: String? = null) :MutableLiveData<Result<String>>{
        // Values are typed Any? here because reasonMsg defaults to null when the caller leaves it
        // out.
        val data = ArrayMap<String, Any?>()
        data.put("id", orderId)
        data.put("reasonMsg", reasonMsg)
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(data))
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java).cancelPointOrder(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    /**
     * 获取退货订单详情
     */
    fun getBackOrderDetail(id: String): MutableLiveData<Result<String>> {
        val map = ArrayMap<String, Any>()
        map["id"] = id
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java).getPointOrderBackDetail(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    /**
     * 获取退货订单列表
     */
    fun getBackOrderList(pageIndex: Int): MutableLiveData<Result<String>> {
        val map = ArrayMap<String, Any>()
        map["pageIndex"] = pageIndex
        // The return-order list uses the same fixed page size of 10 but sends no outType.
        map["pageSize"] = 10
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java).getPointOrderBackList(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    /**
     * When no file exists at path, this returns null and sends no request, so callers must handle
     * a null LiveData.
     */
    fun upload( path: String): MutableLiveData<Result<Any>>? {
        val file: File = File(path)
        if (file.exists()) {
            // The part is labelled image/jpg whatever the file's real format. It is sent under the
            // form field formFile with the file's own name.
            val requestFile: RequestBody = RequestBody.create(MediaType.parse("image/jpg"), file)
            val body: MultipartBody.Part = MultipartBody.Part.createFormData("formFile", file.name, requestFile)
            // Unlike the other methods, this observer is typed Any and the call goes to
            // CommonService rather than MallService.
            val observer = RxNetObserver<Any>()
            NetWorkManager.getService(CommonService::class.java).uploadFile(body)
                    .compose(RxSchedulersHelper.io_main_OT())
                    .subscribe(observer)
            observer.disposable?.run { dis.add(this) }
            return observer.get()
        }
        return null
    }


    /**
     *积分订单申请退货
     */
    fun applyOrderBack(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        // The caller's map is serialized unchanged, so the caller decides which fields the return
        // application sends.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java).applyPointOrderBack(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

    /**
     * 填写快递信息
     */
    fun sendPointOrderBack(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        // As with applyOrderBack, the express fields come entirely from the caller-built map.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))
        val observer = RxNetObserverString()
        NetWorkManager.getService(MallService::class.java).sendPointOrderBack(requestBody)
                .compose(RxSchedulersHelper.io_main_OT())
                .subscribe(observer)
        observer.disposable?.run { dis.add(this) }
        return observer.get()
    }

}
