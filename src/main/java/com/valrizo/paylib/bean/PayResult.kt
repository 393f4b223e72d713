/*
 * Keeps only resultStatus from a payment call's raw map; null when absent.
 */
package com.valrizo.paylib.bean

/**
 * 支付宝支付结果：PayTask.payV2 返回的 resultStatus
 */
class PayResult(rawResult: Map<String, String>) {
    val resultStatus: String? = rawResult["resultStatus"]
}
