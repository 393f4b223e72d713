package com.valrizo.userlib.bean

/**
 * 地址信息
 */

data class Address(
        val accountId: String,
        val addressType: Int,
        val cityCode: String,
        val cityName: String,
        val contactName: String,
        val createTime: String,
        val deleteTime: String,
        val detailArea: String,
        val distCode: String,
        val distName: String,
        val id: String,
        val isDefault: Boolean,
        val lastActiveTime: String,
        val latitude: Double,
        val longitude: Double,
        val phoneNumber: String,
        val provCode: String,
        val provName: String
)
