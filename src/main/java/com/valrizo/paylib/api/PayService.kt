/*
 * Declares Retrofit POST endpoints for the trade backend, each returning an RxJava Observable;
 * callers supply prebuilt OkHttp request bodies, and most replies are wrapped in HttpResult.
 */
package com.valrizo.paylib.api

import com.valrizo.common.bean.HttpResult
import com.valrizo.paylib.bean.PrePayInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface PayService {
    /***生成预支付*/
    @POST("Trade/UserCreatePredictPay")
    fun getPrepaymentInfo(@Body requestBean: RequestBody): Observable<HttpResult<PrePayInfo>>

    /***查询支付信息*/
    @POST("Trade/UserGetPredictPay")
    fun getPayInfo(@Body requestBean: RequestBody): Observable<String>

    /***根据订单号请求微信支付参数*/
    @POST("")
    fun getOrderInfoByWX(orderNo: String): Observable<HttpResult<Any>>

    /***根据订单号请求支付宝支付参数*/
    @POST("")
    fun getOrderInfoByAli(orderNo: String): Observable<HttpResult<Any>>

    /***测试支付*/
    @POST("Trade/UserTempHandPay")
    fun testPay(@Body requestBean: RequestBody): Observable<HttpResult<Any>>

}
