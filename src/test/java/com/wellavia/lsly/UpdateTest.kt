/*
 * Robolectric tests of the update flow, driven through AppTest's launch, route and wait helpers
 * against a mock web server. Each test serves an APK body, launches with a JSON config that gives
 * a version, the download address and an MD5, then acts on the update dialog or the bridge and
 * waits for progress, toasts or a started activity. The served bytes and the expected checksum
 * both come from one byte array, so they match unless a test serves other bytes.
 */
package com.wellavia.lsly

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    /**
     * The array holds 65,536 bytes that count from 0 to 255 and repeat, because toByte() keeps
     * only the low eight bits of each index.
     */
    private val apk = ByteArray(64 * 1024) { it.toByte() }
    /**
     * The digest is written as uppercase hex with two digits per byte, which gives 32 characters
     * for the 16-byte MD5.
     */
    private val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02X".format(it) }

    private fun config(version: Int, md5: String) =
        "{\"i\": \"${page()}\", \"v\": $version, \"d\": \"${server.url("/app.apk")}\", \"md5\": \"$md5\", \"size\": 3, \"msg\": \"新版本上线\"}"

    /**
     * This runs idle() before the lookup, so work queued on the main thread can attach the
     * fragment first; it gives null while no fragment is tagged updatetip.
     */
    private fun updateTip(): DialogFragment? {
        idle()
        return activity.supportFragmentManager.findFragmentByTag("updatetip") as DialogFragment?
    }

    private fun assertInstallerOpened(name: String) {
        waitFor { shadowOf(app()).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off Robolectric's queue, so each check uses up one
        // started activity.
        val install = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.wellavia.lsly.provider/cache/$name", install.data.toString())
    }

    @Test
    fun newerVersionDownloadsChecksAndOpensTheInstaller() {
        // The server sends 16 KiB every 100 ms, so the 64 KiB body arrives in four slices over
        // about 400 ms, which leaves time to see progress between 1 and 99.
        routes["/app.apk"] = MockResponse().setBody(okio.Buffer().write(apk)).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS)
        launch(config(2, md5))
        waitFor { updateTip() != null }
        val dialog = updateTip()!!.requireDialog()
        assertEquals("新版本上线", dialog.findViewById<TextView>(R.id.msg).text)
        dialog.findViewById<TextView>(R.id.sure).performClick()
        waitFor { dialog.findViewById<ProgressBar>(R.id.pb).progress in 1..99 }
        assertTrue(dialog.findViewById<TextView>(R.id.pbnumber).text.endsWith("%"))
        assertInstallerOpened("V2.apk")
    }

    @Test
    fun downloadGoesOnWhenTheScreenIsRecreated() {
        // This is half the pace of the first test, about 800 ms for the whole body, so the
        // download is still running when the activity is recreated below.
        routes["/app.apk"] = MockResponse().setBody(okio.Buffer().write(apk)).throttleBody(8 * 1024, 100, TimeUnit.MILLISECONDS)
        launch(config(2, md5))
        waitFor { updateTip() != null }
        updateTip()!!.requireDialog().findViewById<TextView>(R.id.sure).performClick()
        // There is no active network and the activity is new, yet the installer must still open,
        // so the download started before has to finish by itself.
        shadowOf(app().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity = controller.recreate().get()
        assertNull(updateTip())
        assertInstallerOpened("V2.apk")
    }

    @Test
    fun failedDownloadOffersARetry() {
        // The seven-byte body cannot match the expected MD5.
        routes["/app.apk"] = MockResponse().setBody("corrupt")
        launch(config(2, md5))
        waitFor { updateTip() != null }
        val dialog = updateTip()!!.requireDialog()
        dialog.findViewById<TextView>(R.id.sure).performClick()
        waitFor { dialog.findViewById<TextView>(R.id.sure).text == "重试更新" }
        assertEquals("下载失败，请重试！", ShadowToast.getTextOfLatestToast())
        // The server must have received five requests in all by the time the retry text shows.
        assertEquals(4, server.requestCount - 1)
    }

    @Test
    fun sameVersionOrEmptyCheckShowsNoUpdate() {
        launch(config(1, md5))
        waitFor { loaded() != null }
        assertNull(updateTip())
        bridge().checkVersion("")
        assertEquals("版本检查失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backgroundDownloadOpensTheInstaller() {
        routes["/a.apk"] = MockResponse().setBody(okio.Buffer().write(apk))
        launchLoaded()
        // The checksum is passed in lowercase and must still reach the installer, under the given
        // name rather than V plus a version.
        bridge().downloadApp(server.url("/a.apk").toString(), "a.apk", md5.lowercase())
        assertEquals("正在后台下载...", ShadowToast.getTextOfLatestToast())
        assertInstallerOpened("a.apk")
    }
}
