/*
 * Declares the HTTP endpoints for notices, nearby machines, orders, rider location, invoices,
 * complaints, comments, coupons and push registration, for Retrofit to turn into a client. Each
 * call returns an RxJava Observable. Under Retrofit's RxJava adapter, no request is sent until the
 * Observable is subscribed, and each new subscription sends the request again. Relative paths
 * resolve against the base URL the client is built with.
 */
package com.wl.recycling.api

import com.valrizo.common.bean.HttpResult
import com.wl.recycling.bean.Notice
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every endpoint here is a POST. Most calls take a caller-built RequestBody as the whole request
 * body, while getNoticeList and getCurrOrder send none. Calls typed as HttpResult are converted by
 * Retrofit into that wrapper. Calls typed as String hand back the raw response text, so the caller
 * must parse it.
 */
interface MainService {
    /**
     * 获取公告列表
     */
    @POST("UserAccount/GetNoticeList")
    fun getNoticeList(): Observable<HttpResult<List<Notice>>>

    /**
     * 获取附近可用设备
     */
    @POST("Backer/GetNearestMachine")
    fun getNearbyEquipment(@Body body: RequestBody): Observable<String>

    /**
     * 下单
     */
    @POST("Trade/CreateTrade")
    fun createOrder(@Body body: RequestBody): Observable<String>

    /**
     * 获取当前订单
     */
    @POST("Trade/UserGetNowTrade")
    fun getCurrOrder(): Observable<String>

    /**
     * 获取骑手当前位置
     */
    @POST("Trade/GetRiderPosition")
    fun getRiderLocation(@Body body: RequestBody): Observable<String>

    /**
     * 订单历史
     */
    @POST("Trade/UserQueryTradeList")
    fun getOrderList(@Body body: RequestBody): Observable<String>
    /**
     * 订单详情
     */
    @POST("Trade/QueryTradeDetail")
    fun getOrderDetail(@Body body: RequestBody): Observable<String>

    /**
     * 开票申请
     */
    @POST("Trade/UserAddTradeInvoice")
    fun applyInvoice(@Body body: RequestBody): Observable<String>

    /**
     * 获取发票列表
     */
    @POST("Trade/UserGetInvoiceList")
    fun getInvoiceList(@Body body: RequestBody): Observable<String>
    /**
     * 获取发票详情
     */
    @POST("Trade/UserGetInvoiceDetail")
    fun invoiceDetail(@Body body: RequestBody): Observable<String>

    /**
     * 获取售后订单列表
     */
    @POST("Trade/UserQueryComplainList")
    fun getAfterSaleOrderList(@Body body: RequestBody): Observable<String>

    /**
     * 投诉
     */
    @POST("Trade/UserCreateTradeComplain")
    fun applyComplain(@Body body: RequestBody): Observable<HttpResult<Any>>

    /**
     * 更新 RegistrationId
     */
    @POST("UserAccount/UpdateRegistrationId")
    fun updateRegistrationId(@Body body: RequestBody): Observable<HttpResult<Any>>

    /**
     * 取消订单
     */
    @POST("Trade/UserCancelTrade")
    fun cancelOrder(@Body body: RequestBody): Observable<String>

    /**
     * 评价订单
     */
    @POST("Trade/UserCommentTrade")
    fun commentOrder(@Body body: RequestBody): Observable<HttpResult<Any>>

    /**
     * 优惠券列表
     */
    @POST("Trade/GetCouponDetailList")
    fun getCouponList(@Body body: RequestBody): Observable<String>
}
