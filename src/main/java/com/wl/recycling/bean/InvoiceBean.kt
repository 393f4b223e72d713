/*
 * Holds one invoice record as an immutable value: company name and tax details, postal address and
 * contact, courier tracking fields, amount and type.
 */
package com.wl.recycling.bean

/**
 * Every field is a non-null String except invoiceType, an Int, so the amount in moneyValue stays
 * text; as a data class it compares, hashes and copies by all these values.
 */
data class InvoiceBean(
    val bankNumber: String,//开户行账号
    val cityName: String,//市
    val compayName: String,//公司名称
    val compayNumber: String,//公司税号
    val contactName: String,//联系人
    val createTime: String,
    val detailArea: String,//详细地址
    val distCode: String,
    val distName: String,//区
    val expressId: String,
    val expressNumber: String,
    val expressTime: String,
    val id: String,
    val invoiceDesc: String,
    val invoiceName: String,
    val invoiceNumber: String,
    val invoiceType: Int,
    val markDesc: String,
    val moneyValue: String,
    val phoneNumber: String,
    val provName: String,//省
    val tradeId: String
)
