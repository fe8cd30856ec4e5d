/*
 * Request body for creating an order; fields declared in the class body are also serialized.
 */
package com.wellavia.lsly.net

data class CreateOrderRequest(val vipid: Int, val paytype: Int) {
    val channel: String = "official"
    val appid: String = "YOUR_WECHAT_APP_ID"
    val payenv: Int = 1
    val payto: Int = 4
}
