package com.valrizo.userlib.bean

/**
 * 编辑地址
 */
data class AddressEdit(
        var addressType: Int = 1,
        var cityCode: String? = "",
        var cityName: String? = "",
        var contactName: String? = "",
        var detailArea: String? = "",
        var distCode: String? = "",
        var distName: String? = "",
        var id: String? = null,
        var latitude: Double? = 0.0,
        var longitude: Double? = 0.0,
        var phoneNumber: String? = "",
        var provCode: String? = "",
        var provName: String? = ""
)
