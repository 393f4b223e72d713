/*
 * Declares the HTTP calls behind the user module as a Retrofit interface, so its implementation
 * comes from Retrofit's create and not from code here. Every call is a POST whose relative path is
 * resolved against the base URL of that Retrofit instance. Each request body is a prebuilt OkHttp
 * RequestBody, so the caller chooses its encoding. Results arrive as RxJava 2 Observables, which
 * need an RxJava 2 call adapter registered on the Retrofit builder.
 */
package com.valrizo.userlib.api

import com.valrizo.common.bean.HttpResult
import com.valrizo.userlib.bean.AliInfo
import com.valrizo.userlib.bean.Point
import com.valrizo.userlib.bean.UserInfo
import com.valrizo.userlib.bean.WxInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Return types fall into two groups. Calls typed HttpResult<T> rely on a converter to deserialize
 * the response wrapper. getAliAuthInfo, loginByThird, bindThirdInfo, faceEntry, getAddressList,
 * getErrorPutList and getErrorPutDetail instead yield the raw body as a String that the caller
 * must parse, so the converter setup must handle both. getAliAuthInfo and getUserInfo send no
 * body. With Retrofit's RxJava adapter a request is made only when its Observable is subscribed,
 * and each new subscription sends it again.
 */
interface UserService {
    /**
     * 设置密码
     */
    @POST("UserAccount/FirstSetPassword")
    fun bindSetPassword(@Body requestBody: RequestBody): Observable<HttpResult<Any>>

    /**
     * 绑定手机号
     */
    @POST("UserAccount/ChangePhoneNumber")
    fun changePhone(@Body requestBody: RequestBody): Observable<HttpResult<Any>>

    /**
     * 获取短信验证码
     */
    @POST("SystemCommon/SendSmsCheckCode")
    fun getSmsCode(@Body requestBody: RequestBody): Observable<HttpResult<Any>>


    //获取阿里授权信息
    @POST("SystemCommon/AlipayAppAuthInfo")
    fun getAliAuthInfo():Observable<String>

    //获取阿里用户信息
    @POST("SystemCommon/AlipayAppGetUserInfo")
    fun getAliUserInfo(@Body requestBody: RequestBody):Observable<HttpResult<AliInfo>>

    /*
     * 获取微信用户信息
     */
    @POST("SystemCommon/WechatAppGetUserInfo")
    fun getWXUserInfo(@Body requestBody: RequestBody):Observable<HttpResult<WxInfo>>

    //第三方登录
    @POST("UserAccount/LoginByThird")
    fun loginByThird(@Body requestBody: RequestBody):Observable<String>


    //绑定第三方
    @POST("UserAccount/BindThirdInfo")
    fun bindThirdInfo(@Body requestBody: RequestBody):Observable<String>

    /**
     * 注册
     */
    @POST("UserAccount/RegistByPhone")
    fun register(@Body requestBody: RequestBody): Observable<HttpResult<Any>>


    /**
     * 人脸录入
     */
    @POST("UserAccount/UserBindFace")
    fun faceEntry(@Body requestBody: RequestBody):Observable<String>


    /**
     * 登录
     */
    @POST("UserAccount/LoginByPhone")
    fun login(@Body requestBody: RequestBody): Observable<HttpResult<UserInfo>>


    /**
     * 忘记密码
     */
    @POST("UserAccount/ForgetPassword")
    fun forgetPassword(@Body requestBody: RequestBody): Observable<HttpResult<Any>>


    /**
     * 更改密码
     */
    @POST("UserAccount/ChangePasswords")
    fun changePassword(@Body requestBody: RequestBody): Observable<HttpResult<Any>>

    /**
     * 获取用户信息
     */
    @POST("UserAccount/GetDetail")
    fun getUserInfo(): Observable<HttpResult<UserInfo>>

    /**
     * 更新用户信息
     */

    @POST("UserAccount/UpdateAccountInfo")
    fun updateUserInfo(@Body requestBody: RequestBody): Observable<HttpResult<Any>>

    /**
     * 获取地址列表
     */
    @POST("UserAccount/AddressGetList")
    fun getAddressList(@Body requestBody: RequestBody): Observable<String>


    /**
     * 获取地址详情
     */
    @POST("UserAccount/AddressGetDetail")
    fun getAddressDetail(@Body requestBody: RequestBody): Observable<HttpResult<Any>>

    /**
     * 编辑地址
     */
    @POST("UserAccount/AddressUpdate")
    fun updateAddress(@Body requestBody: RequestBody):Observable<HttpResult<Any>>


    /**
     * 删除地址
     */
    @POST("UserAccount/AddressDelete")
    fun deleteAddress(@Body requestBody: RequestBody):Observable<HttpResult<Any>>

    /**
     * 获取积分记录列表
     */
    @POST("Point/UserGetPointRecords")
    fun getPointRecords(@Body requestBody: RequestBody): Observable<HttpResult<List<Point>>>

    //获取用户行为纠错列表
    @POST("UserAccount/UserGetErrorPutList")
    fun getErrorPutList(@Body requestBody: RequestBody):Observable<String>

    //获取用户行为纠错详情
    @POST("UserAccount/UserGetErrorPutDetail")
    fun getErrorPutDetail(@Body requestBody: RequestBody):Observable<String>
}
