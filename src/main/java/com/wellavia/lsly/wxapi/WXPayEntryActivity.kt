package com.wellavia.lsly.wxapi

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.wellavia.lsly.event.EventManager
import com.wellavia.lsly.event.Events

/**
 * WeChat's pay answers land here; MainActivity then asks the user whether the payment went through.
 */
class WXPayEntryActivity : WXEntryActivity() {

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventManager.notify(Events.PAY_SUCCESS)
        }
        finish()
    }
}
