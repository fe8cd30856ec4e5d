/*
 * Robolectric tests of the WeChat login and payment paths through the JS bridge. Login is checked
 * through the intent sent to WeChat's package and by handing WXEntryActivity answers with a chosen
 * state. Payment is checked by pointing the app's Retrofit service at the mock server, recording
 * the order request, and then reading the WeChat SDK's log lines, the toasts and the confirmation
 * dialog.
 */
package com.wellavia.lsly

import android.content.DialogInterface
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.wellavia.lsly.net.Net
import com.wellavia.lsly.net.Server
import com.wellavia.lsly.utils.JsInterface
import com.wellavia.lsly.wxapi.WXEntryActivity
import com.wellavia.lsly.wxapi.WXPayEntryActivity
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WeChatTest : AppTest() {

    /**
     * The entry activity is built with create() only and given a successful auth answer. The main
     * activity is then paused and resumed, and idle() runs before the caller inspects the loaded
     * page.
     */
    private fun answerLogin(state: String, code: String): WXEntryActivity {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        entry.onResp(SendAuth.Resp().also { it.errCode = 0; it.state = state; it.code = code })
        controller.pause().resume()
        idle()
        return entry
    }

    @Test
    fun loginAnswerLoadsThePageWithTheCode() {
        launchLoaded()
        bridge().login()
        val toWechat = shadowOf(app()).nextStartedActivity
        assertEquals("com.tencent.mm", toWechat.component!!.packageName)
        // The state must be the one JsInterface holds, because only an answer that carries that
        // state is acted on below.
        assertEquals(JsInterface.state, toWechat.getStringExtra("_wxapi_sendauth_req_state"))
        assertEquals("snsapi_userinfo", toWechat.getStringExtra("_wxapi_sendauth_req_scope"))

        // An answer with a different state must not load any page that contains a code.
        answerLogin("another", "C0")
        assertFalse(loaded()!!.contains("code="))
        assertTrue(answerLogin(JsInterface.state, "C1").isFinishing)
        assertTrue(loaded()!!.contains("code=C1&appid="))
        assertTrue(loaded()!!.contains("hj=app"))
    }

    private fun pay(answer: MockResponse): RecordedRequest {
        // get(null) reads client as a static field, and building the service on it sends the
        // test's requests through the app's own OkHttpClient.
        val client = Net::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        Net.apiService = Retrofit.Builder().baseUrl(server.url("/")).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(Server::class.java)
        routes["/api/pay/createOrder"] = answer
        bridge().pay(7)
        // takeRequest gives null after five seconds with nothing received, which ends the
        // sequence, so first() throws instead of waiting forever; requests to other paths are
        // skipped.
        return generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }.first { it.path == "/api/pay/createOrder" }
    }

    @Test
    fun payCreatesTheOrderWithTheTokenAndSendsTheOrderToWechat() {
        launchLoaded()
        bridge().updateToken("abc")
        // Earlier log lines are cleared so the SDK checks below see only this payment.
        ShadowLog.clear()
        val order = pay(MockResponse().setBody("{\"code\": 0, \"message\": \"\", \"data\": {\"wxappid\": \"wx1\", \"noncestr\": \"n\"," +
            " \"timestamp\": \"1\", \"sign\": \"s\", \"partnerid\": \"p\", \"prepayid\": \"pp\", \"package\": \"Sign=WXPay\"}}"))
        val body = order.body.readUtf8()
        assertTrue(body.contains("\"vipid\":7") && body.contains("\"paytype\":1"))
        assertEquals("Bearer abc", order.getHeader("Authorization"))
        // The pay SDK logs the app id it was given, here wx1 from the order data, and then logs
        // the send.
        waitFor { ShadowLog.getLogsForTag("MicroMsg.PaySdk.WXFactory").any { it.msg.contains("appId = wx1") } }
        waitFor { ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") } }
    }

    @Test
    fun orderErrorsAreToasted() {
        launchLoaded()
        pay(MockResponse().setBody("{\"code\": 1, \"message\": \"套餐已下架\"}"))
        // A server message is shown as it is. An empty message falls back to 订单创建失败[1], and an
        // HTTP 500 gives 订单创建失败[2].
        waitFor { ShadowToast.getTextOfLatestToast() == "套餐已下架" }
        pay(MockResponse().setBody("{\"code\": 1, \"message\": \"\"}"))
        waitFor { ShadowToast.getTextOfLatestToast() == "订单创建失败[1]" }
        pay(MockResponse().setResponseCode(500))
        waitFor { ShadowToast.getTextOfLatestToast() == "订单创建失败[2]" }
    }

    @Test
    fun payAnswerAsksWhetherPaidAndReloads() {
        launchLoaded()
        val before = loaded()
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        entry.onResp(PayResp())
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("检测到购买会员操作，请确认是否支付成功?", shadowOf(dialog).message)
        // Confirming reloads the page at an address under page() + /#/ and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { loaded() != before }
        assertTrue(loaded()!!.startsWith(page() + "/#/"))
        assertFalse(dialog.isShowing)
    }
}
