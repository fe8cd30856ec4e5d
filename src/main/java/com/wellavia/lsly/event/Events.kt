package com.wellavia.lsly.event

/**
 * 说明:事件常量
 */
object Events {

     //支付成功事件
    const val PAY_SUCCESS = 0x0
}
