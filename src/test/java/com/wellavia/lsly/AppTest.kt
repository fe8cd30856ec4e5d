/*
 * Base for the activity tests: each test gets a fresh local HTTP server whose replies come from
 * the routes map, and launch starts MainActivity pointed at that server. Helpers reach the shadow
 * WebView, the page's bridge and view visibility, while idle and waitFor advance the main looper
 * and poll so that background work and posted callbacks finish before the asserts.
 */
package com.wellavia.lsly

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.wellavia.lsly.utils.JsInterface
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs MainActivity as Robolectric starts it, with the config server and any file it names served on
 * this machine; the test plays the page through the bridge the WebView was handed.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val routes = HashMap<String, MockResponse>()
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity

    @Before
    fun startServer() {
        // FileProvider keeps its roots across tests, but Robolectric gives each test a new data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Matches on the path only, so query stamps such as ?t= do not matter; a removed or
        // unknown route gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        server.start()
    }

    @After
    fun stopServer() {
        // Tests that never call launch have no controller to tear down.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.shutdown()
    }

    fun page() = server.url("/app").toString()

    fun launch(config: String = "{\"i\": \"${page()}\"}", intent: Intent? = null): MainActivity {
        // The default config only gives page() under key i.
        routes["/ym_ly.json"] = MockResponse().setBody(config)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Set on the unbuilt activity before setup() runs onCreate, so the config is fetched from
        // this server.
        MainActivity::class.java.getDeclaredField("urlString").apply { isAccessible = true }
            .set(controller.get(), server.url("/ym_ly.json").toString())
        activity = controller.setup().get()
        return activity
    }

    fun launchLoaded(): MainActivity {
        launch()
        // Loaded means the WebView's last URL begins with page(), whatever stamp follows.
        waitFor { loaded()?.startsWith(page()) == true }
        return activity
    }

    fun app() = RuntimeEnvironment.getApplication()

    fun web() = shadowOf(activity.mWebView.view as android.webkit.WebView)

    fun loaded(): String? = web().lastLoadedUrl

    fun bridge() = web().getJavascriptInterface("gmaphost") as JsInterface

    fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

fun waitFor(condition: () -> Boolean) {
    // Gives up after ten seconds; each round sleeps 20 ms for worker threads and then advances the
    // main looper.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
        idle()
    }
}
