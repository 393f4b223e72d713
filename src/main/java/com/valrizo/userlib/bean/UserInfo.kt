package com.valrizo.userlib.bean

/**
* @Description:    用户信息
 */
data class UserInfo(
        val aliUserId: String,
        val createTime: String,
        val firstTradeTime: String,
        val gender: String,
        val hadPassword: Boolean,
        val headImage: String,
        val lastTradeTime: String,
        val loginTime: String,
        val nickName: String,
        val phoneNumber: String,
        val pointValue: Int,
        val realName: String,
        val token: String,
        val tradeAvgMoney: Float,
        val tradeAvgPoint: Int,
        val tradeTotalCount: Int,
        val tradeTotalMoney: Float,
        val tradeTotalPoint: Int,
        val wxOpenId: String,
        val wxUnionId: String
)
