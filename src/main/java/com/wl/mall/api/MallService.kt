/*
 * Declares the Retrofit endpoints for a points mall: goods, categories, point rules, account
 * details, point orders, their returns and the cart. Each call is a POST on a path relative to the
 * Retrofit base URL. Callers pass an already encoded OkHttp RequestBody, because the interface
 * does no parameter mapping. Two calls return typed HttpResult wrappers; the rest return the raw
 * response as a String, which the caller must parse.
 */
package com.wl.mall.api

import com.valrizo.common.bean.HttpResult
import com.wl.mall.bean.GoodsDetail
import com.wl.mall.bean.PointMallClassBean

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

interface MallService {

    /**
     * Retrofit's RxJava Observable is cold, so the request is sent only when something subscribes,
     * and again on each new subscription.
     */
    @POST("Point/CreatePointTrade")
    fun createPointOrder(@Body body: RequestBody): Observable<String>

    @POST("Point/GetItemsPageList")
    fun getGoodsList(@Body body: RequestBody): Observable<String>

    @POST("Point/GetItemDetail")
    fun getGoodsDetail(@Body body: RequestBody): Observable<HttpResult<GoodsDetail>>

    /**
     * This method and getUserInfo take no body parameter, so they carry no request fields of their
     * own.
     */
    @POST("SystemCommon/GetPointRule")
    fun getPointRule(): Observable<String>

    @POST("UserAccount/GetDetail")
    fun getUserInfo():Observable<String>

    /**
     * The category list comes back already parsed into HttpResult<List<PointMallClassBean>>,
     * unlike the String-returning order and cart calls.
     */
    @POST("Point/GetItemClassList")
    fun getPointMallClassList():Observable<HttpResult<List<PointMallClassBean>>>

    @POST("Point/GetPointTradeList")
    fun getPointOrderList(@Body body: RequestBody):Observable<String>

    @POST("Point/GetPointTradeDetail")
    fun getPointOrderDetail(@Body body: RequestBody):Observable<String>

    @POST("Point/CancelPointTrade")
    fun cancelPointOrder(@Body body: RequestBody):Observable<String>

    @POST("Point/BackPointTrade")
    fun applyPointOrderBack(@Body body: RequestBody):Observable<String>

    @POST("Point/SendBackPointTrade")
    fun sendPointOrderBack(@Body body: RequestBody):Observable<String>

    @POST("Point/GetPointBackList")
    fun getPointOrderBackList(@Body body: RequestBody):Observable<String>

    @POST("Point/GetPointBackDetail")
    fun getPointOrderBackDetail(@Body body: RequestBody):Observable<String>

    @POST("Point/AddPointCart")
    fun addCart(@Body body: RequestBody):Observable<String>

    @POST("Point/GetPointCartList")
    fun getCartList(@Body body: RequestBody):Observable<String>

    @POST("Point/EditPointCart")
    fun editCart(@Body body: RequestBody):Observable<String>

    @POST("Point/DeletePointCart")
    fun deleteCart(@Body body: RequestBody):Observable<String>
}
