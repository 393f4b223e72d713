package com.wl.mall.bean

/**
 * 积分规则 (configText is HTML)
 */
data class PointRuleBean(val configText: String)
