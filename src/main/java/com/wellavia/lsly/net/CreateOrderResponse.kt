/*
 * Order-creation reply holding a status code, a message and the payment data.
 */
package com.wellavia.lsly.net

data class CreateOrderResponse(
    var code: Int,
    var message: String,
    var data: OrderData,
)
