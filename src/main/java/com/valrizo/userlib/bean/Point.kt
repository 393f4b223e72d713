/*
 * Models one points-change record as an immutable value: its content, type code and label, amount,
 * creation time, key and external relation.
 */
package com.valrizo.userlib.bean

/**
 * Equality and hashCode compare all seven fields, not only id.
 */
data class Point(
    /**
     * 变动内容
     */
    val changeContent: String,
    /**
     * 变化类型
     */
    val changeType: Int,
    /**
     * 变化类型名称
     */
    val changeTypeDesc: String,
    /**
     * 变化值
     */
    val changeValue: Int,
    /**
     * 创建时间
     */
    val createTime: String,
    /**
     * 积分记录key
     */
    val id:String,
    /**
     * 外部关联
     */
    val outRelation: String
)
