/*
 * Hosts a web app in an X5 WebView and bridges it to native services: location, motion sensors,
 * image sharing, login callbacks and payment events. onCreate reads any VIEW-intent query into
 * urlParams, sets up the WebView, then calls initData. initData fetches a JSON config on a worker
 * thread, which may replace url and offer an update, and then loads the page through loadUrl. A
 * 15-second timer shows the retry layout unless onPageLoaded runs first. Native results reach the
 * page as javascript:callbackFromNative(source, index, payload) loads, and url, urlParams and
 * realLoadUrl are shared by every load path.
 */
package com.wellavia.lsly

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.githang.statusbar.StatusBarCompat
import com.wellavia.lsly.event.EventManager
import com.wellavia.lsly.event.Events
import com.wellavia.lsly.event.MySensorEventListener
import com.wellavia.lsly.event.Observer
import com.wellavia.lsly.ui.ShareActivity
import com.wellavia.lsly.utils.AndroidBug5497Workaround
import com.wellavia.lsly.utils.DeviceId
import com.wellavia.lsly.utils.GPSUtils
import com.wellavia.lsly.utils.JsInterface
import com.wellavia.lsly.utils.NetworkUtil
import com.wellavia.lsly.utils.PreferenceHelper
import com.wellavia.lsly.utils.SystemUtil
import com.wellavia.lsly.utils.UpdateTip
import com.wellavia.lsly.utils.Utils
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.io.BufferedReader
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess
import org.jetbrains.anko.alert
import org.json.JSONObject

class MainActivity : AppCompatActivity(), MySensorEventListener.SensorEventCallback, Observer {
    /**
     * Set by openSensorEvent and cleared by stopSensorEvent. onPause always unregisters the
     * sensors, so onResume uses this flag to register them again only when the page asked for
     * them.
     */
    var isOpenSensorEvent = false
    /**
     * Counts taps on the retry button. The WebView cache is cleared only on the third tap exactly.
     */
    var refreshTime = 0
    val TAG = "GBMainAct"

    private var isLocalTest = false
    private var localTestUrl = "https://app.example/#/"
    /**
     * Query string taken from a VIEW intent, without the leading '?'. loadUrl appends it in place
     * of the timestamp parameter.
     */
    var urlParams = ""
    var url = "https://app.example/#/"
    /**
     * The last URL passed to the WebView by loadUrl. onReceivedError compares against it so that
     * errors from sub-resources do not show the retry layout.
     */
    var realLoadUrl = ""
    /**
     * Remote config JSON. Keys read here are i (index URL), v (version code), d (download URL),
     * md5, msg and size.
     */
    private val urlString = "https://config.example/ym_ly.json"

    lateinit var mWebView: WebView
    lateinit var optLay: RelativeLayout

    /**
     * Becomes true only in onPageLoaded. The 15-second timer checks it to decide whether to show
     * the retry layout.
     */
    private var isLoadSuccess = false

    lateinit var mCtx: Context

    private var locationClient: LocationClient? = null
    /**
     * Coordinates as strings in the coordinate system the location SDK reports.
     */
    private var latLng: Pair<String, String>? = null
    /**
     * WGS-84 coordinates converted from the SDK's gcj02 fix. Null until the first GPS or network
     * fix arrives; callbacks to the page send these values.
     */
    private var latLngDouble: Pair<Double, Double>? = null
    /**
     * A pending location request from the page, stored as (callbackIndex, callbackSource). A first
     * value of -1 means nothing is waiting.
     */
    var jsCallbackInfo: Pair<Int, Int> = Pair(-1, 0)

    lateinit var mSensorManager: SensorManager
    private lateinit var mSensorListener: MySensorEventListener

    /**
     * Last sensor readings truncated to Int. x, y and zz are sent to the page; z is only logged.
     */
    var x: Int = 0
    var y: Int = 0
    var z: Int = 0
    var zz: Int = 0


    /**
     * Time of the last back press that had no history to go back to, or -1 if there was none.
     */
    var firstTime: Long = -1
    /**
     * Set once a location settings screen has been launched from initLocationOption.
     */
    internal var isToOpenLocationService = false


    /**
     * Subscribes this activity to PAY_SUCCESS only.
     */
    override fun listEvents(): IntArray = intArrayOf(Events.PAY_SUCCESS)


    /**
     * Both dialog buttons reload the base url, so the page refreshes whichever answer the user
     * gives.
     */
    override fun onEvent(event: Int, vararg args: Any?) {
        when (event) {
            Events.PAY_SUCCESS -> {
                alert(message = "检测到购买会员操作，请确认是否支付成功?", title = "提示") {
                    positiveButton(buttonText = "已支付成功") {
                        loadUrl(url)
                        it.dismiss()
                    }
                    negativeButton(buttonText = "未支付") {
                        loadUrl(url)
                        it.dismiss()
                    }

                }.show()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent must run before initUrlParams, which reads the activity's intent property;
        // without it the old intent's query would be parsed again.
        setIntent(intent)
        urlParams = ""
        initUrlParams()
        // Reloads only when the new intent carried a query. Otherwise the current page stays as it
        // is.
        if (!TextUtils.isEmpty(this.urlParams)) {
            loadUrl(url)
        }
    }

    /**
     * Completes a login round trip. When PreferenceHelper holds return code 0, a state equal to
     * JsInterface.state and a non-empty code, the code is appended to url and loaded.
     */
    override fun onResume() {
        super.onResume()
        if (with(PreferenceHelper) { instance().wxLoginRetCode } == 0) {
            if (TextUtils.equals(
                    JsInterface.state,
                    with(PreferenceHelper) { instance().wxLoginState }
                ) && !TextUtils.isEmpty(with(PreferenceHelper) { instance().wxLoginCode })
            ) {
                // Resets the return code first, so later resumes do not reload the login URL
                // again.
                with(PreferenceHelper) { instance().wxLoginRetCode = -1 }
                var cbUrl = if (url.contains("?")) {
                    url + "&code=" + with(PreferenceHelper) { instance().wxLoginCode }!! + "&appid=YOUR_WECHAT_APP_ID&hj=app"

                } else {
                    url + "?code=" + with(PreferenceHelper) { instance().wxLoginCode }!! + "&appid=YOUR_WECHAT_APP_ID&hj=app"
                }
                Log.i(TAG, "login url with code:$cbUrl")
                loadUrl(cbUrl)

            }
        }
        // Re-registers sensors that onPause removed, but only when the page had switched them on.
        if (isOpenSensorEvent) {
            registerSensorListener()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView attach the
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportActionBar?.hide()
        StatusBarCompat.setStatusBarColor(this, resources.getColor(R.color.colorAccent), true)
        StatusBarCompat.setTranslucent(window, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mCtx = this

        // Applied before the views are looked up, so the keyboard-resize workaround covers the
        // whole layout.
        AndroidBug5497Workaround(this)

        mWebView = findViewById(R.id.webview)
        optLay = findViewById(R.id.opts)
        // Runs before initData so that the first page load already carries any deep-link query.
        initUrlParams()
        initWebView()
        initData()
        EventManager.register(this)
        // Must run before onResume, because registerSensorListener uses mSensorManager and
        // mSensorListener.
        initSensorEvent()

    }


    /**
     * Accepts only ACTION_VIEW intents whose data Uri has a non-empty query. In any other case
     * urlParams keeps its current value.
     */
    private fun initUrlParams() {
        val mIntent = intent
        if (mIntent != null && Intent.ACTION_VIEW == mIntent.action) {
            val uri = mIntent.data
            if (uri != null && !TextUtils.isEmpty(uri.query)) {
                urlParams = uri.query!!
                Log.i(TAG, "urlparams=$urlParams")
            }
        }
    }


    private fun initWebView() {
        mWebView.settingsExtension?.apply {
            mWebView.x5WebViewExtension.apply {
                setHorizontalScrollBarEnabled(false)
                setVerticalScrollBarEnabled(false)
            }
            setDisplayCutoutEnable(true)
        }
        // Several settings are assigned twice in this block, and the later value is the one that
        // takes effect. Multiple windows end up disabled, zoom is turned off by the final
        // setSupportZoom(false), and textZoom is fixed at 100.
        val settings = mWebView.settings
        settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            builtInZoomControls = true
            useWideViewPort = true
            setSupportMultipleWindows(true)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            setGeolocationEnabled(true)
            setAppCacheMaxSize(Long.MAX_VALUE)
            pluginState = WebSettings.PluginState.ON_DEMAND
            allowFileAccess = true//设置可以访问文件
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            builtInZoomControls = true //设置内置的缩放控件
            useWideViewPort = true//自适应屏幕
            setSupportMultipleWindows(false)
            setAppCacheEnabled(true) //以此开启 APP 的缓存功能。
            domStorageEnabled = true //显示设置本地存储。
            javaScriptEnabled = true//允许执行 js
            setGeolocationEnabled(true)//是否使用地理定位
            textZoom = 100
            setAppCacheMaxSize(Long.MAX_VALUE) //缓存文件最大值
            setAppCachePath(getDir("appcache", Context.MODE_PRIVATE).path) //设置Application Caches 缓存目录
            databasePath = getDir("databases", Context.MODE_PRIVATE).path //设置数据库缓存路径
            setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).path) //设置地理定位使用数据库时的文件路径
            setSupportZoom(false)
        }

        // Exposes JsInterface to page scripts under the name gmaphost. The page's requests to
        // native code arrive through that object.
        mWebView.addJavascriptInterface(JsInterface(this), "gmaphost")
        // mixedContentMode exists only from API 21, so older devices keep the WebView default.
        if (Build.VERSION.SDK_INT >= 21){
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        mWebView.webChromeClient = object : WebChromeClient() {

        }

        mWebView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                if (failingUrl != null && failingUrl.contains(realLoadUrl)) {
                    optLay.visibility = View.VISIBLE
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
                return super.shouldOverrideKeyEvent(view, event)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                Log.i("GBACT1", url)

                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i("GBACT1", "pagestart " + url)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i("GBACT1", "pagefinished " + url)
                super.onPageFinished(view, url)
            }


        }


    }



    /**
     * Builds the final URL and records it in realLoadUrl. The load itself is posted to the
     * WebView, so worker threads such as the one in initData can call this.
     */
    private fun loadUrl(url: String, isInit: Boolean = false) {
        var targetUrl = url
        // When the URL already has a '?', urlParams is added with '&'. With no urlParams, a
        // timestamp is added instead, except on the initial load, whose URL already carries one.
        if (targetUrl.contains("?")){
            if (TextUtils.isEmpty(urlParams)){
                if (!isInit) {
                    targetUrl += "&t=" + System.currentTimeMillis()
                }
            } else {
                targetUrl += "&$urlParams"
            }
        } else {
            targetUrl = if (TextUtils.isEmpty(urlParams)) {
                "$targetUrl?t=" + System.currentTimeMillis()
            } else {
                "$targetUrl?$urlParams"
            }
        }

        // Assigned before the post, so onReceivedError can match failures of the load that is
        // about to start.
        realLoadUrl = targetUrl

        mWebView.post {
            mWebView.loadUrl(targetUrl)
        }
    }

    /**
     * Click handler for the retry layout. It re-runs initData, which checks the network again and
     * refetches the config.
     */
    fun nonetrefresh(v: View){
        // The cache is cleared only when the count equals 3 exactly. Later taps only retry.
        refreshTime++
        if (refreshTime == 3) {
            runOnUiThread {
                QbSdk.clearAllWebViewCache(mCtx, true)
            }
        }
        initData()
    }


    /**
     * Without a network, the retry layout is shown and nothing is fetched. Otherwise the layout is
     * hidden and the work moves to a worker thread, because getConfigJson does blocking I/O.
     */
    private fun initData() {

        if (!NetworkUtil.checkedNetWork(mCtx)) {
            optLay.visibility = View.VISIBLE
            return
        } else {
            optLay.visibility = View.GONE
        }
        Thread(Runnable {
            val configJson = getConfigJson()
            if (!TextUtils.isEmpty(configJson)) {
                try {
                    val jo = JSONObject(configJson)
                    // A missing or empty "i" keeps the current url.
                    val indexUrl = jo.optString("i", null)
                    if (!TextUtils.isEmpty(indexUrl)){
                        url = indexUrl
                    }
                    checkVersion(jo)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            // The 15-second timer starts only after the config fetch has finished or failed, so
            // slow config requests do not count toward it.
            startLoadTimerToShowNetTip()

            val baseUrl = url.removeSuffix("/#/")
            val initUrl = "$baseUrl/?t=" + System.currentTimeMillis() + "/#/"
            url = "$baseUrl/#/"

            loadUrl(initUrl, true)
        }).start()

    }

    /**
     * Fetches the config with a timestamp query, so each request has a distinct URL. Any exception
     * is printed and an empty string is returned, which initData treats as no config.
     */
    private fun getConfigJson(): String {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(urlString + "?t=" + System.currentTimeMillis()).openConnection() as HttpURLConnection
            connection.connect()
            val s = connection.inputStream.use {
                it.bufferedReader().use(BufferedReader::readText)
            }
            Log.i(TAG, s)
            connection.disconnect()
            return s
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        connection?.disconnect()
        Log.i(TAG, "")
        return ""
    }

    /**
     * Runs once after 15 000 ms; the timer cancels itself inside run. If onPageLoaded has not run
     * by then, the splash is hidden and the retry layout is shown on the UI thread.
     */
    private fun startLoadTimerToShowNetTip() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (!isLoadSuccess) {
                    runOnUiThread {
                        findViewById<RelativeLayout>(R.id.splash).visibility = View.GONE
                        optLay.visibility = View.VISIBLE
                    }
                }
            }

        }, 1000*15)
    }

    /**
     * Marks the page as loaded, which stops the timer from showing the retry layout, and hides
     * both the splash and the retry layout.
     */
    fun onPageLoaded() {
        isLoadSuccess = true
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.splash).visibility = View.GONE
            optLay.visibility = View.GONE
        }
    }


    /**
     * Called from the config thread, so the dialog is posted to the UI thread. It appears only
     * when "v" is greater than the installed version and "d" is non-empty. Example: v=12 against
     * installed 11 with d set shows UpdateTip; v=11 does nothing.
     */
    fun checkVersion(jo: JSONObject) {
        val newver = jo.optInt("v", 0)
        if (newver > DeviceId.getAppver(mCtx)) {
            val url = jo.optString("d", "")
            val md5 = jo.optString("md5", "")
            val msg = jo.optString("msg", null)
            val size = jo.optInt("size", 0)

            if (!TextUtils.isEmpty(url)) {
                runOnUiThread {
                    UpdateTip(url, md5, size, newver, msg).show(supportFragmentManager, "updatetip")
                }
            }
        }
    }

    var mGpsUtils: GPSUtils? = null


    /**
     * Creates GPSUtils at most once, on the UI thread.
     */
    fun initGpsUtil(){
        runOnUiThread {
            if (mGpsUtils== null) {
                mGpsUtils = GPSUtils(this)
            }
        }
    }

    /**
     * Shares the image that JsInterface stored as Base64. An empty string returns at once;
     * otherwise decoding, the MediaStore insert and the chooser run on a worker thread.
     */
    fun checkSdPermission() {
            if (TextUtils.isEmpty(JsInterface.currShareBase64Str))
                return
            Thread(Runnable {
                Log.i(TAG, "thread start")
                var bitmap = Utils.base64ToBitmap(JsInterface.currShareBase64Str)
                Log.i(TAG, bitmap.toString())
                if (bitmap != null) {
                    // insertImage writes the bitmap to the system gallery and returns its content
                    // URI as a string, or null if the insert fails. A null result means no chooser
                    // is shown.
                    val insertImage = MediaStore.Images.Media.insertImage(
                        contentResolver,
                        bitmap,
                        null,
                        null
                    )
                    if (insertImage != null) {
                        val uri = Uri.parse(insertImage)

                        val intent = Intent()
                        intent.action = Intent.ACTION_SEND
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        intent.type = "image/*"

                        Log.i(TAG, uri.toString())
                        startActivity(Intent.createChooser(intent, "分享到"))
                    }

                }
                // Cleared whether or not sharing worked, so the same image is not shared twice.
                JsInterface.currShareBase64Str = ""
            }).start()
    }



    /**
     * Back steps through WebView history first. Without history, two presses within 1500 ms end
     * the process. Example: presses at t and t+1200 exit; a second press at t+2000 only resets
     * firstTime and shows the toast again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
                return true
            } else {
                if (firstTime != -1L) {
                    if (System.currentTimeMillis() - firstTime <= 1500) {
                        exitProcess(1)
                    }
                }
                firstTime = System.currentTimeMillis()
                Toast.makeText(this@MainActivity, "再按一次退出", Toast.LENGTH_SHORT).show()
                // Returns false without calling super, so the activity is not finished by this
                // press.
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards to a two-argument overload that takes only the request code and grant results.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Unregisters from EventManager and stops the location client, which initLocationOption
     * started and left running.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventManager.unregister(this)
        locationClient?.stop()
    }

    /**
     * Draws the WebView into a bitmap, saves it as JPEG at quality 80 in the external cache, and
     * opens ShareActivity with the file path under "imgdata". Any exception ends the method
     * without opening the share screen.
     */
    fun capture(){
        try {
            val width: Int = mWebView.getMeasuredWidth()
            var height: Int = mWebView.getMeasuredHeight()
            // Heights over 3000 become 2800. For example, 3200 becomes 2800 and 3000 is kept.
            if (height > 3000){
                height = 2800
            }
            val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            mWebView.draw(canvas)
            canvas.save()
            var imgpath = mCtx.externalCacheDir?.absolutePath + "/webview_jietu.jpg"
            FileOutputStream(imgpath).use { fos ->
                bm.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            }
            bm.recycle()
            var intent = Intent(mCtx, ShareActivity::class.java)
            intent.putExtra("imgdata", imgpath)
            mCtx.startActivity(intent)
        }catch (e: Exception){

        }

    }

    /**
     * Answers at once if a fix is already known. Otherwise the request is stored in
     * jsCallbackInfo, and the location listener answers it when the first fix arrives. Only the
     * latest request is kept.
     */
    fun callbackLocationIfNeeded(callbackIndex: Int, callbackSource: Int) {
        if (latLngDouble != null) {
            setLocationToJs(callbackSource, callbackIndex)
        } else {
            jsCallbackInfo = Pair(callbackIndex, callbackSource)
        }
    }

    /**
     * Parameters are (source, index), the reverse of callbackLocationIfNeeded. The payload is
     * "lat,lng" taken from latLngDouble.
     */
    private fun setLocationToJs(callbackSource: Int, callbackIndex: Int) {
        mWebView.post {
            mWebView.loadUrl(
                "javascript:callbackFromNative(" + callbackSource + "," + callbackIndex + ",'" + latLngDouble?.first + "," + latLngDouble?.second + "')"
            )
        }
    }

    /**
     * If location services are off, a dialog offers the settings screen and no client is created.
     * Later calls make a client only once, because an existing client returns early.
     */
    fun initLocationOption() {


        if (!SystemUtil.isLocServiceEnable(mCtx)) {
            alert(message = "您的定位服务未开启，无法使用定位功能,如需使用请点击‘去开启’按钮！", title = "提示") {
                positiveButton(buttonText = "去开启") {
                    val intent = Intent()

                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    // Tries the location settings screen first and falls back to the general
                    // settings screen. If both fail, a toast is shown.
                    try {
                        startActivity(intent)
                        isToOpenLocationService = true
                    } catch (ex: Exception) {
                        intent.action = Settings.ACTION_SETTINGS
                        try {
                            startActivity(intent)
                            isToOpenLocationService = true
                        } catch (e: Exception) {
                            Toast.makeText(this@MainActivity, "无法打开设置页", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                negativeButton(buttonTextResource = android.R.string.cancel) {}
            }.show()
            return
        }
        if (locationClient != null) {
            return
        }
        locationClient = LocationClient(applicationContext)
        val option = LocationClientOption()
        locationClient?.apply {
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation) {
                    val locType = location.locType
                    // Only GPS and network fixes are used; other location types are ignored. The
                    // gcj02 coordinates requested below are converted to WGS-84 for latLngDouble.
                    if (BDLocation.TypeGpsLocation == locType || BDLocation.TypeNetWorkLocation == locType) {
                        val radius = location.radius
                        val locationDescribe = location.getLocationDescribe()
                        val latitude = location.latitude
                        val longitude = location.longitude

                        //区分wgs84/gcj-02
                        latLngDouble = SystemUtil.transformGCJ2WGS(latitude, longitude)
                        latLng = Pair(
                            SystemUtil.convertLatLngToString(latitude),
                            SystemUtil.convertLatLngToString(longitude)
                        )
                        // Answers a pending page request once a fix exists.
                        if (jsCallbackInfo.first >= 0) {
                            if (latLngDouble?.first != null && latLngDouble?.second != null){
                                val callbackIndex = jsCallbackInfo.first
                                // The pending slot is cleared before the callback, so the next fix
                                // does not answer the same request again.
                                jsCallbackInfo = Pair(-1, jsCallbackInfo.second)
                                setLocationToJs(jsCallbackInfo.second, callbackIndex)
                            }

                        }

                        Log.i(TAG, "$latitude $longitude $radius $locType $locationDescribe")
                    }
                }
            })
        }

        // With a network the SDK uses high-accuracy mode; without one it uses device sensors only.
        if (NetworkUtil.checkedNetWork(mCtx)) {
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors)
        }
        // Must match the conversion in the listener, which assumes gcj02 input.
        option.setCoorType("gcj02")
        option.setScanSpan(1000)
        option.setIsNeedAddress(false)
        option.setIsNeedLocationDescribe(false)
        option.setNeedDeviceDirect(false)
        option.setLocationNotify(true)//可选，GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(true)//可选，退出时是否杀死定位服务进程
        // This overrides the earlier setIsNeedLocationDescribe(false), so location descriptions
        // are requested.
        option.setIsNeedLocationDescribe(true) //可选，是否需要位置描述信息
        option.setIsNeedLocationPoiList(false)//可选，是否需要周边poi信息
        option.SetIgnoreCacheException(true)
        option.setOpenGps(true) //可选，是否开启GPS
        option.setIsNeedAltitude(false)//可选，是否需要海拔高度信息
        option.setOpenAutoNotifyMode()//可选，开启低功耗自动定位
        // Sets the auto-notify interval to 3000 ms, with distance 1 and sensitivity 1, after the
        // no-argument call above.
        option.setOpenAutoNotifyMode(3000, 1, 1)//自动定位的间隔、距离和灵敏度
        locationClient?.setLocOption(option)
        locationClient?.start()
    }

    fun onGpsDenied(){
        Toast.makeText(this@MainActivity, "暂无精确定位权限", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shown when the location permission can no longer be requested. The positive button opens the
     * app's permission settings.
     */
    fun onGpsNeverAskAgain(){
        alert(message = "您未开启定位权限,将无法使用定位功能！如果需要使用该功能请点击下方 '去开启' 按钮！", title = "提示") {
            positiveButton(buttonText = "去开启") {
                SystemUtil.goToPermissionSetting(mCtx)
            }
            negativeButton(buttonTextResource = android.R.string.cancel) {

            }
        }.show()
    }

    /**
     * The positive button asks for the location permission again through
     * proceedInitLocationOptionPermissionRequest.
     */
    fun onGpsShowRationale(){
        alert(message = "未开启定位权限，无法使用定位功能！如需要使用，请点击‘再次申请’", title = "提示") {
            positiveButton(buttonText = "再次申请") {
                proceedInitLocationOptionPermissionRequest()
            }
            negativeButton(buttonText = "暂不开启") {

            }
        }.show()
    }


    /**
     * Sensors are always removed in the background. onResume restores them only if
     * isOpenSensorEvent is still set.
     */
    override fun onPause() {
        super.onPause()
        unRegisterSensorListener()
    }

    fun openSensorEvent() {
        isOpenSensorEvent = true
        registerSensorListener()
    }

    /**
     * Does nothing unless sensors were opened, which keeps the flag and the registrations
     * consistent.
     */
    fun stopSensorEvent() {
        if (isOpenSensorEvent) {
            isOpenSensorEvent = false
            unRegisterSensorListener()
        }
    }

    private fun initSensorEvent() {
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mSensorListener = MySensorEventListener(this)
    }

    fun unRegisterSensorListener() {
        mSensorManager.unregisterListener(mSensorListener)
    }

    /**
     * Registers one listener on four sensor types at SENSOR_DELAY_UI. MySensorEventListener
     * reports the results back through the on*Change callbacks.
     */
    fun registerSensorListener() {
        val aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val mfSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val ozSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        val rotSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        mSensorManager.apply {
            registerListener(mSensorListener, aSensor, SensorManager.SENSOR_DELAY_UI)
            registerListener(mSensorListener, mfSensor, SensorManager.SENSOR_DELAY_UI)
            registerListener(mSensorListener, ozSensor, SensorManager.SENSOR_DELAY_UI)
            registerListener(mSensorListener, rotSensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Updates only when the truncated value changes, for example 12.7 to 12.2 gives no update. z
     * is never sent to the page.
     */
    override fun onZmfChange(i: Float) {
        if (z != i.toInt()){
            z = i.toInt()
            Log.d(TAG, "MAPSENSOREVENT onZmfChange=$z")

        }
    }

    /**
     * Each whole-unit change of x, y or zz pushes all three values to the page.
     */
    override fun onXmfChange(i: Float) {
        if (x != i.toInt()){
            x = i.toInt()
            Log.d(TAG, "MAPSENSOREVENT onXmfChange=$x")

            notifySensorToWebPage()
        }
    }

    override fun onYmfChange(i: Float) {
        if (y != i.toInt()){
            y = i.toInt()
            Log.d(TAG, "MAPSENSOREVENT onYmfChange=$y")

            notifySensorToWebPage()
        }
    }

    override fun onZOrientationChange(i: Float) {
        if (zz != i.toInt()){
            zz = i.toInt()
            Log.d(TAG, "MAPSENSOREVENT onZOrientationChange=$zz")

            notifySensorToWebPage()
        }
    }

    /**
     * Sends "x,y,zz" with source 3 and index -1, for example callbackFromNative(3,-1,'10,-4,270').
     */
    private fun notifySensorToWebPage(){
        mWebView.post {
            mWebView.loadUrl(
                "javascript:callbackFromNative(" + 3 + "," + -1 + ",'" + x + "," + y + "," + zz + "')"
            )
        }
    }

    /**
     * Copies a fixed support contact ID to the clipboard under the label "lsbz", then shows a
     * dialog whose two buttons both only dismiss it.
     */
    fun copyWechat(v: View){
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 创建普通字符型ClipData
        val mClipData = ClipData.newPlainText("lsbz", "wx_support-01")
        // 将ClipData内容放到系统剪贴板里。
        clipboard.setPrimaryClip(mClipData)
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle("提示")
            .setMessage("已复制客服微信，请打开微信添加联系人！")
            .setPositiveButton("确认") { dialog, which ->
                dialog.dismiss()
            }
            .setNegativeButton("取消") { dialog, which ->
                dialog.dismiss()
            }
        builder.show()
    }


    private fun tipNoGpsPermission() {


    }
}
