/*
 * Starts payment network calls through PayService and hands each result back as LiveData taken
 * from an Rx observer. Each method builds its request, runs it through
 * RxSchedulersHelper.io_main_OT() and subscribes an observer. It then returns that observer's
 * LiveData at once, so callers must observe it to get the result that arrives later. Calls that
 * send a body turn a map into JSON with Gson and wrap it as an application/json RequestBody.
 */
package com.valrizo.paylib.ui.pay

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valrizo.common.bean.Result
import com.valrizo.common.net.NetWorkManager
import com.valrizo.common.net.RxNetObserver
import com.valrizo.common.net.RxNetObserverString
import com.valrizo.common.net.RxSchedulersHelper
import com.valrizo.paylib.api.PayService
import com.valrizo.paylib.bean.PayType
import com.valrizo.paylib.bean.PrePayInfo
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class PayDataSource {

    /**
     * Shared by the calls on this instance that track a disposable. PayViewModel clears it in
     * onCleared. clear() leaves a CompositeDisposable usable, so later calls can still add to it.
     */
    var dis = CompositeDisposable()

    /**
     * The when covers both pay types, and each branch feeds the same observer whose LiveData is
     * returned.
     */
    fun getOrderInfo(orderNo: String, payType: PayType): LiveData<Result<Any>> {
        val observer = RxNetObserver<Any>()
        val service = NetWorkManager.getService(PayService::class.java)
        when (payType) {
            PayType.ALI -> {
                service.getOrderInfoByAli(orderNo)
                    .compose(RxSchedulersHelper.io_main_OT())
                    .subscribe(observer)
            }

            PayType.WX -> {
                service.getOrderInfoByWX(orderNo)
                    .compose(RxSchedulersHelper.io_main_OT())
                    .subscribe(observer)
            }

        }

        return observer.get()
    }

    fun getPayInfo(orderId: String, couponId: String): MutableLiveData<Result<String>> {

        val map = HashMap<String, String>()
        map["id"] = orderId
        // An empty couponId leaves its key out: orderId "A1" with couponId "" sends only
        // "id":"A1", while couponId "C9" also adds "couponId":"C9".
        if (!TextUtils.isEmpty(couponId)) {
            map["couponId"] = couponId
        }
        val param = Gson().toJson(map)
        val body = RequestBody.create(
            MediaType.parse("application/json"), param
        )

        val observer = RxNetObserverString()
        val service = NetWorkManager.getService(PayService::class.java)
        service.getPayInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        // disposable is nullable, so only a non-null one is put in dis.
        observer.disposable?.let {
            dis.add(it)
        }

        return observer.get()
    }

    fun getPrepaymentInfo(
        orderId: String,
        couponId: String? = null,
        payType: PayType,
        totalMoney: Float
    ): MutableLiveData<Result<PrePayInfo>> {

        // couponId may be null and goes into the map as it is. totalMoney is written as a JSON
        // number.
        val map: HashMap<String, Any?> =
            hashMapOf(
                "couponId" to couponId,
                "id" to orderId,
                "totalMoney" to totalMoney
            )
        // The server takes payType as a number: ALI is sent as 0 and WX as 1.
        when (payType) {
            PayType.ALI -> {
                map["payType"] = 0
            }

            PayType.WX -> {
                map["payType"] = 1
            }
        }
        val param = Gson().toJson(map)
        val body = RequestBody.create(
            MediaType.parse("application/json"), param
        )

        val observer = RxNetObserver<PrePayInfo>()
        val service = NetWorkManager.getService(PayService::class.java)
        service.getPrepaymentInfo(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let {
            dis.add(it)
        }

        return observer.get()
    }

    /**
     * All three values are strings and go into one JSON object unchanged.
     */
    fun testPay(tradeNumber: String, payAmount: String, payNumber: String): MutableLiveData<Result<Any>> {

        val map: HashMap<String, String> =
            hashMapOf(
                "tradeNumber" to tradeNumber,
                "payAmount" to payAmount,
                "payNumber" to payNumber
            )

        val param = Gson().toJson(map)
        val body = RequestBody.create(
            MediaType.parse("application/json"), param
        )

        val observer = RxNetObserver<Any>()
        val service = NetWorkManager.getService(PayService::class.java)
        service.testPay(body)
            .compose(RxSchedulersHelper.io_main_OT())
            .subscribe(observer)

        observer.disposable?.let {
            dis.add(it)
        }

        return observer.get()
    }

}
