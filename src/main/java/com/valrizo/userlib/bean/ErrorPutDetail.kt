/*
 * Carries every field of ErrorPutBean plus image and video URLs, nickname and phone number, all
 * declared non-null.
 */
package com.valrizo.userlib.bean

data class ErrorPutDetail(
    val cityName: String,
    val code: String,
    val createTime: String,
    val detailArea: String,
    val distCode: String,
    val distName: String,
    val id: String,
    val imageUrl: String,
    val machineRecordId: String,
    val name: String,
    val nickName: String,
    val phoneNumber: String,
    val provName: String,
    val videoUrl: String
)
