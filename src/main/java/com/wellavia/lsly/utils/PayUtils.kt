/*
 * Asks the server to create an order for a VIP package, then turns the returned order data into a
 * WeChat PayReq and sends it. pay starts the work, and createOrder enqueues the Retrofit call and
 * reports the result through a callback as OrderData or null. Every failure shows a toast through
 * tipResult. Suffix [1] means the server rejected the order and gave no message, [2] an
 * unsuccessful HTTP status, and [3] a network or conversion failure.
 */
package com.wellavia.lsly.utils

import android.content.Context
import android.widget.Toast
import com.wellavia.lsly.GApplication
import com.wellavia.lsly.net.CreateOrderRequest
import com.wellavia.lsly.net.CreateOrderResponse
import com.wellavia.lsly.net.Net
import com.wellavia.lsly.net.OrderData
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayUtils {

    companion object {
        /**
         * The coroutine only enqueues the request; the payment request is built later, inside the
         * Retrofit callback.
         */
        fun pay(mCtx: Context, payType: Int = 1, vipId: Int) {
            GlobalScope.launch {
                createOrder(payType, vipId) {
                    // Null means the failure has already been reported, so no payment is started.
                    if (it != null) {
                        val req = PayReq()
                        req.appId = it.wxappid
                        req.partnerId = it.partnerid
                        req.prepayId = it.prepayid

                        req.packageValue = it.`package`
                        req.nonceStr = it.noncestr
                        req.timeStamp = it.timestamp
                        req.sign = it.sign

                        // The API is registered with the appid the server returned for this order.
                        val api = WXAPIFactory.createWXAPI(mCtx, it.wxappid, true)
                        api.sendReq(req)
                    }
                }
            }
        }

        /**
         * @param vipId 套餐id
         */
        internal fun createOrder(payType: Int = 1, vipId: Int, callback: (orderData: OrderData?) -> Unit) {
            Net.apiService.createOrder(CreateOrderRequest(vipId, payType))
                .enqueue(object : Callback<CreateOrderResponse> {
                    override fun onResponse(
                        call: Call<CreateOrderResponse>,
                        response: Response<CreateOrderResponse>
                    ) {
                        if (response.isSuccessful) {
                            // A null body gives a null code, which is not 0, so it falls to the
                            // else branch. Its message check then sees null and uses the default
                            // text, so the !! is not reached.
                            if (response.body()?.code == 0) {
                                callback(response.body()?.data)
                            } else {
                                callback(null)
                                val msg = if (response.body()?.message.isNullOrEmpty())
                                    "订单创建失败[1]" else response.body()!!.message
                                tipResult(msg)
                            }
                        } else {
                            tipResult("订单创建失败[2]")
                            callback(null)
                        }
                    }

                    override fun onFailure(call: Call<CreateOrderResponse>, t: Throwable) {
                        tipResult("订单创建失败[3]")
                        callback(null)
                    }
                })
        }

        internal fun tipResult(msg: String) {
            // Switching to the Main dispatcher lets the toast be shown from any thread, and the
            // application context keeps it independent of any Activity.
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(GApplication.getApp(), msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
