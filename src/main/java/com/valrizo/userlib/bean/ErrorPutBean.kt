/*
 * Summary of one entry: province, city and district names, district code, area, code, name,
 * creation time and identifiers.
 */
package com.valrizo.userlib.bean

data class ErrorPutBean(
    val cityName: String,
    val code: String,
    val createTime: String,
    val detailArea: String,
    val distCode: String,
    val distName: String,
    val id: String,//详情ID
    val machineRecordId: String,//机器id
    val name: String,
    val provName: String
)
