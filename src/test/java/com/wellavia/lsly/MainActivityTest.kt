/*
 * Covers MainActivity's page life: the splash and the time-stamped load at start; the retry panel
 * when offline, after a load error, and through its buttons; deep-link queries at launch and
 * through new intents; and back-key handling between WebView history and the exit toast.
 */
package com.wellavia.lsly

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    private fun connectivity() = shadowOf(app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    @Test
    fun startLoadsTheConfiguredPageWithAStampBehindTheSplash() {
        // Checked right after launch without waiting, so the splash shows from the start.
        launch()
        assertTrue(visible(R.id.splash))
        waitFor { loaded() != null }
        // The page address gets /?t= and a stamp appended.
        assertTrue(loaded()!!.startsWith(page() + "/?t="))
        assertFalse(visible(R.id.opts))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, (activity.mWebView.view as android.webkit.WebView).settings.mixedContentMode)
    }

    @Test
    fun pageLoadedHidesSplashAndRetryPanel() {
        launchLoaded()
        // The page's onLoaded call hides the splash, and the retry panel stays hidden.
        bridge().onLoaded()
        idle()
        assertFalse(visible(R.id.splash))
        assertFalse(visible(R.id.opts))
    }

    @Test
    fun retryPanelShowsWithoutNetworkAndItsButtonsWork() {
        // With no active network the retry panel shows and nothing is loaded.
        connectivity().setActiveNetworkInfo(null)
        launch()
        assertTrue(visible(R.id.opts))
        assertNull(loaded())

        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Once connected, refresh loads the page and hides the panel.
        activity.findViewById<Button>(R.id.nonet_refresh).performClick()
        waitFor { loaded() != null }
        assertFalse(visible(R.id.opts))

        CookieManager.getInstance().setCookie(page(), "k=v")
        // Two more refreshes leave no cookie for the page.
        activity.findViewById<Button>(R.id.nonet_refresh).performClick()
        activity.findViewById<Button>(R.id.nonet_refresh).performClick()
        assertNull(CookieManager.getInstance().getCookie(page()))

        // The copy button puts this string on the clipboard and opens a dialog.
        activity.findViewById<Button>(R.id.copy_wechat).performClick()
        val clipboard = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("wx_support-01", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun retryWhileTheConfigIsUnreachableReloadsTheSameAddress() {
        launchLoaded()
        // The config route now answers 404, so each retry must reuse the address already known.
        routes.remove("/ym_ly.json")
        repeat(2) {
            val before = loaded()
            activity.findViewById<Button>(R.id.nonet_refresh).performClick()
            waitFor { loaded() != before }
            // Each retry loads page()/?t=<digits>/#/ with a fresh stamp, which is why waiting for
            // a changed URL works.
            assertTrue(loaded()!!.matches(Regex(Regex.escape(page()) + "/\\?t=\\d+/#/")))
        }
    }

    @Test
    fun loadErrorOfTheLoadedAddressShowsRetryPanel() {
        launchLoaded()
        // An error with code -2 whose failing URL is the loaded address brings the panel back.
        web().webViewClient.onReceivedError(activity.mWebView.view as android.webkit.WebView, -2, "failed", loaded())
        idle()
        assertTrue(visible(R.id.opts))
    }

    @Test
    fun deepLinkQueryIsLoadedAtStartAndWhileRunning() {
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("lsly://open?from=a")))
        waitFor { loaded()?.contains("from=a") == true }

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lsly://open?from=b")))
        waitFor { loaded()?.contains("from=b") == true }
        // The new intent's query replaces the old one rather than being added to it.
        assertFalse(loaded()!!.contains("from=a"))
    }

    @Test
    fun backKeyGoesBackInHistoryElseAsksForASecondPress() {
        launchLoaded()
        web().setCanGoBack(true)
        // With history, back is consumed and goBack is called once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web().goBackInvocations)

        web().setCanGoBack(false)
        // Without history, onKeyDown returns false and shows a toast, and the activity keeps
        // running.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
