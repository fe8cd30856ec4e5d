/*
 * Calls the JsInterface that the page uses on a launched, loaded MainActivity, and checks what
 * each call leaves behind: the device-info JSON, the intents and toasts for each share kind, the
 * sensor listeners and callback URL, the WeChat SDK log, cleared cookies and the pay flag.
 */
package com.wellavia.lsly

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.database.Cursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import com.wellavia.lsly.ui.ShareActivity
import com.wellavia.lsly.utils.JsInterface
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast

class BridgeTest : AppTest() {

    /**
     * Takes and removes the next started activity, unlike peekNextStartedActivity.
     */
    private fun nextStarted() = shadowOf(app()).nextStartedActivity

    @Test
    fun deviceInfoDescribesAppAndScreen() {
        // Set before launch so getDeviceInfo reads this ID.
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        launchLoaded()
        val info = JSONObject(bridge().getDeviceInfo())
        assertEquals("com.wellavia.lsly", info.getString("pkg"))
        // The test build's versionCode.
        assertEquals(1, info.getInt("appver"))
        assertEquals("a1b2", info.getString("androidid"))
        val dm = app().resources.displayMetrics
        assertEquals("${dm.widthPixels}x${dm.heightPixels}", info.getString("screensize"))
        assertEquals("0", info.getString("x5"))
        assertTrue(info.has("statusbar_height"))
    }

    @Test
    fun shareRoutesEachKind() {
        launchLoaded()
        // An empty payload is refused with a toast.
        bridge().share("")
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())

        // Kind 2 shares text through a chooser; its wrapped intent carries txt as EXTRA_TEXT.
        bridge().share("{\"t\": 2, \"txt\": \"hello\"}")
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hello", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A 4x4 PNG sent as a base64 data URL, the way the page would pass an image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val imageShare = "{\"t\": 1, \"img\": \"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}"
        bridge().share(imageShare)
        // Kind 1 saves off the main thread, so the test polls for the chooser; its stream points
        // into MediaStore images and can be read.
        waitFor { shadowOf(app()).peekNextStartedActivity() != null }
        val image = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", image.type)
        val inGallery = image.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(inGallery.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertTrue(app().contentResolver.openInputStream(inGallery)!!.readBytes().isNotEmpty())

        // With a MediaStore whose insert returns null, the save fails: the pending base64 is still
        // cleared and no chooser starts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        bridge().share(imageShare)
        waitFor { JsInterface.currShareBase64Str.isEmpty() }
        assertNull(shadowOf(app()).peekNextStartedActivity())

        // Kind 0 opens ShareActivity with the path of a non-empty screenshot file.
        bridge().share("{\"t\": 0}")
        val screenshot = nextStarted()
        assertEquals(ShareActivity::class.java.name, screenshot.component!!.className)
        assertTrue(File(screenshot.getStringExtra("imgdata")!!).length() > 0)

        // Kind 3 sends a mini program share, which goes to the WeChat package.
        bridge().share("{\"t\": 3, \"miniProgramId\": \"gh_1\", \"path\": \"pages/a\", \"webpageUrl\": \"${page()}\", \"title\": \"t\"}")
        assertEquals("com.tencent.mm", nextStarted().component!!.packageName)
    }

    @Test
    fun sensorsReportOrientationUntilStoppedOrPaused() {
        val sensors = app().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The shadow SensorManager has no sensors until these are added.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION, Sensor.TYPE_ROTATION_VECTOR)
            .forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        launchLoaded()
        bridge().openSensorEvent()
        // openSensorEvent registers exactly one listener for all its sensors.
        val listener = shadowOf(sensors).listeners.single()
        // Four identical orientation readings with heading 100 give the one URL below, with 100 in
        // its last field.
        repeat(4) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), floatArrayOf(100f, 0f, 0f)).build())
        }
        idle()
        assertEquals("javascript:callbackFromNative(3,-1,'0,90,100')", loaded())

        // Pausing unregisters the same listener and resuming brings it back; stopSensorEvent
        // removes it for good.
        controller.pause()
        assertFalse(shadowOf(sensors).hasListener(listener))
        controller.resume()
        assertTrue(shadowOf(sensors).hasListener(listener))
        bridge().stopSensorEvent()
        assertFalse(shadowOf(sensors).hasListener(listener))
    }

    @Test
    fun miniProgramLaunchIsSentToWechat() {
        // Cleared first so that only this test's SDK log lines are searched.
        ShadowLog.clear()
        launchLoaded()
        bridge().openMiniProgram("gh_1", "pages/a", 0)
        // The WeChat SDK logs sendReq under this tag when it hands a request on.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") })
    }

    @Test
    fun clearCacheClearsWebViewDataAndPayIsSupported() {
        launchLoaded()
        CookieManager.getInstance().setCookie(page(), "k=v")
        bridge().clearCache()
        idle()
        assertNull(CookieManager.getInstance().getCookie(page()))
        // isSupportPay is expected to be true here with no extra setup.
        assertTrue(bridge().isSupportPay())
    }
}
