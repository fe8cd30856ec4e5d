/*
 * Lets JavaScript in the app's web page call native code: each @JavascriptInterface method reads
 * device data, forwards the request to the host activity (cast to MainActivity), sends a WeChat
 * SDK request, or hands off to helper objects. WebView runs these methods on a background thread,
 * so every toast is posted with runOnUiThread. The companion holds the pending share image and the
 * login state, and these outlive any single instance. The shared api is created in init, before
 * any bridge call can use it.
 */
package com.wellavia.lsly.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.wellavia.lsly.MainActivity
import com.wellavia.lsly.checkSdPermissionWithPermissionCheck
import com.wellavia.lsly.initLocationOptionWithPermissionCheck
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import org.json.JSONObject

/**
 * mContext must really be a MainActivity, because most methods cast it and a different Activity
 * would throw ClassCastException.
 */
class JsInterface(private val mContext: Activity) {
    /**
     * Created in init with signature checking off, and used only by login; openMiniProgram builds
     * its own instance.
     */
    private var api: IWXAPI
    @JavascriptInterface
    fun getDeviceInfo(): String {
        // The page receives the JSON as a string and parses it itself.
        val jobj = JSONObject()
        jobj.put("pkg", mContext.packageName)
        jobj.put("appver", DeviceId.getAppver(mContext))
        jobj.put("androidid", DeviceId.getAndroidID(mContext))
        jobj.put("screensize", DeviceId.getWH(mContext))
        jobj.put("d_model", Build.MODEL)
        jobj.put("d_brand", Build.BRAND)
        // "1" when the WebView reports an X5 extension object, otherwise "0".
        jobj.put("x5", if ((mContext as MainActivity).mWebView.x5WebViewExtension == null) "0" else "1")
        val rect = Rect()
        mContext.window.decorView.getWindowVisibleDisplayFrame(rect)
        // rect.top is the status bar height in pixels, and dividing by density converts it to dp:
        // 72 px at density 3.0 gives 24, and toInt drops any fraction.
        val statusBarHeight = (rect.top / mContext.resources.displayMetrics.density).toInt()
        jobj.put("statusbar_height", statusBarHeight)

        Log.i("gmap", jobj.toString())
        return jobj.toString()
    }

    /**
     * 登记定位回调并请求定位
     */
    @JavascriptInterface
    fun location(cbIndex: Int, source: Int): String {
        (mContext as MainActivity).callbackLocationIfNeeded(cbIndex, source)
        // The callback is registered first, so a result from this permission-gated request has a
        // place to go.
        mContext.initLocationOptionWithPermissionCheck()
        // The location itself arrives later through the registered callback, not through this
        // return value.
        return ""
    }


    /**
     * webview 加载完成回调
     */
    @JavascriptInterface
    fun onLoaded() {
        (mContext as MainActivity).onPageLoaded()
        Log.i("GpsUtil", "webview loaded")
    }

    /**
     * t:0 截屏分享,1:base64分享，2:分享文字 3: 微信小程序
     */
    @JavascriptInterface
    fun share(jobjStr: String) {
        Log.i(TAG, "分享：$jobjStr")
        // An empty payload stops here with a failure toast and nothing is shared.
        if (TextUtils.isEmpty(jobjStr)) {
            mContext.runOnUiThread { Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show() }
            return
        }
        // Malformed JSON throws JSONException, which is not caught in this method.
        val jobj = JSONObject(jobjStr)
        // A missing "t" becomes -1, which matches no branch, so nothing happens.
        val t = jobj.optInt("t", -1)
        when (t) {
            0 -> {
                (mContext as MainActivity).capture()
            }
            1 -> {

                // Kept in the companion so the code that runs after the storage-permission check
                // can read it; reading it before the first assignment throws because it is
                // lateinit.
                currShareBase64Str = jobj.optString("img", "")
                if (TextUtils.isEmpty(currShareBase64Str)) {
                    mContext.runOnUiThread { Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show() }
                    return
                }
                (mContext as MainActivity).checkSdPermissionWithPermissionCheck()
            }
            2 -> {
                // The null fallback means a missing key yields null, and TextUtils.isEmpty treats
                // null and "" the same.
                val txt = jobj.optString("txt", null)
                if (!TextUtils.isEmpty(txt)) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, txt)
                    intent.type = "text/plain"
                    // Started from the Activity, so the system chooser opens without a new-task
                    // flag.
                    mContext.startActivity(Intent.createChooser(intent, "分享到"))
                } else {
                    mContext.runOnUiThread { Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show() }
                }
            }
            3 -> {
                val path = jobj.optString("path", "")
                val miniProgramId = jobj.optString("miniProgramId", "")
                val url = jobj.optString("webpageUrl", "")
                val title = jobj.optString("title", "")
                val desc = jobj.optString("desc", "")
                val thumbbase64 = jobj.optString("thumbbase64", "")
                val type = jobj.optInt("type", 0)
                ShareUtils.shareToWxMiniProgram(mContext, path, miniProgramId, url, title, desc, thumbbase64, type)
            }
        }
    }


    @JavascriptInterface
    fun checkVersion(jobjStr: String) {
        if (TextUtils.isEmpty(jobjStr)) {
            mContext.runOnUiThread { Toast.makeText(mContext, "版本检查失败", Toast.LENGTH_LONG).show() }
            return
        }
        val jobj = JSONObject(jobjStr)
        Log.i("JsInterface", jobjStr)
        (mContext as MainActivity).checkVersion(jobj)
    }

    @JavascriptInterface
    fun login() {
        // A fresh timestamp for each login replaces the companion value and is sent as the auth
        // request's state.
        state = System.currentTimeMillis().toString()
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = state
        api.sendReq(req)
    }


    @JavascriptInterface
    fun downloadApp(downloadUrl: String, fileName: String, md5: String) {
        Utils.toDownload(mContext, downloadUrl, fileName, md5)
    }


    @JavascriptInterface
    fun pay(vipId: Int) {
        Log.i(TAG, vipId.toString())
        PayUtils.pay(mContext, vipId = vipId)
    }

    @JavascriptInterface
    fun updateToken(token: String) {
        with(PreferenceHelper) { instance().jwtToken = token }
    }

    @JavascriptInterface
    fun openSensorEvent() {
        (mContext as MainActivity).openSensorEvent()
        Log.i("SensorListener", "registerSensorListener")
    }

    @JavascriptInterface
    fun stopSensorEvent() {
        (mContext as MainActivity).stopSensorEvent()
        Log.i("SensorListener", "unRegisterSensorListener")
    }

    @JavascriptInterface
    fun openMiniProgram(miniProgramId: String, path: String, type: Int) {
        // Unlike the shared api, this instance is created for each call with signature checking
        // on.
        val wxapi = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true)
        val req = WXLaunchMiniProgram.Req()
        req.userName = miniProgramId
        req.path = path
        req.miniprogramType = type
        wxapi.sendReq(req)
    }

    @JavascriptInterface
    fun clearCache() {
        Log.i("clearCache", "clearCache")
        try {
            // The clear is posted to the UI thread, so it runs after this method has returned.
            mContext.runOnUiThread { QbSdk.clearAllWebViewCache(mContext, true) }
        } catch (e: Exception) {
            Log.i("clearCache", e.toString())
        }
    }



    @JavascriptInterface
    fun isSupportPay() = true


    companion object {
        lateinit var currShareBase64Str: String
        val TAG: String = JsInterface::class.java.simpleName
        /**
         * Starts as the class-load time and is replaced on every login call.
         */
        var state = System.currentTimeMillis().toString()
    }

    init {
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false)
    }
}
