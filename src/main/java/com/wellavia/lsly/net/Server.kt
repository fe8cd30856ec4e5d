/*
 * Retrofit API: createOrder posts the request as a JSON body and returns an unstarted Call.
 */
package com.wellavia.lsly.net

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface Server {
    @POST("/api/pay/createOrder")
    fun createOrder(@Body info:CreateOrderRequest):Call<CreateOrderResponse>
}
