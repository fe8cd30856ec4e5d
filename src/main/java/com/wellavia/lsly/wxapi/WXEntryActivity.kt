/*
 * Hands each incoming WeChat intent to an IWXAPI made in onCreate, and closes itself once a
 * response is handled or once the SDK does not accept the intent; login results are saved in
 * PreferenceHelper.
 */
package com.wellavia.lsly.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wellavia.lsly.utils.PreferenceHelper

/**
 * WeChat's login answers land here; MainActivity.onResume then loads the page with the code.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Other response types are dropped; WXPayEntryActivity overrides this method for payments.
        if (resp is SendAuth.Resp) {
            with(PreferenceHelper) {
                instance().wxLoginRetCode = resp.errCode
                instance().wxLoginState = resp.state
                instance().wxLoginCode = resp.code
            }
        }
        finish()
    }
}
