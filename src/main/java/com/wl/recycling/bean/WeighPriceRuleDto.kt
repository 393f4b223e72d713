package com.wl.recycling.bean

/**
 * 称重箱设备的计价规则
 */
data class WeighPriceRuleDto(
    val ContinueWeight: Float,
    val ContinueWeightPrice: Double,
    val FirstWeight: Float,
    val FirstWeightPrice: Double
)
