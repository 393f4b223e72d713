package com.alipay.sdk.app

/** Test code only: makes the Alipay user of the PayTask stand-in pay (or not). */
object AlipayUser {
    fun pays(pays: Boolean) {
        PayTask.userPays = pays
    }
}
