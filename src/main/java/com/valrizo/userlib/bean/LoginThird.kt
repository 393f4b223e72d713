/*
 * Login response bundling account details, a flag saying whether registration is needed, and a
 * token.
 */
package com.valrizo.userlib.bean

data class LoginThird(val accountInfo: AccountInfo, val isNeedRegist:Boolean, val token:String) {

    /**
     * Profile, contact and trading figures for the account, with its own token field kept apart
     * from the outer token.
     */
    data class AccountInfo(
        val aliUserId: String,
        val createTime: String,
        val firstTradeTime: String,
        val gender: String,
        val hadPassword: Boolean,
        val headImage: String,
        val lastTradeTime: String,
        val nickName: String,
        val phoneNumber: String,
        val pointValue: Int,
        val token: String,
        val tradeAvgMoney: Float,
        val tradeTotalCount: Int,
        val tradeTotalMoney: Float,
        val wxOpenId: String,
        val wxUnionId: String
    )
}
