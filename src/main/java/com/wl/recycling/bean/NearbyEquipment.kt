package com.wl.recycling.bean

//附近机器
data class NearbyEquipment(
    val cityName: String,
    val code: String,
    val createTime: String,
    val detailArea: String,
    val distCode: String,
    val distName: String,
    val distance: Double,
    val id: String,
    val isDelete: Boolean,
    val latitude: Double,
    val longitude: Double,
    val machineCode: String,
    val machineType: String,             //设备类型
    val modifyTime: String,
    val name: String,
    val phoneNumber: String,
    val provName: String,
    val state: Int
)
