/*
 * Nothing is asserted here: the printed addresses and the PNG are the whole result of the run.
 */
package com.wellavia.lsly

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: Robolectric creates MainActivity from the launcher intent, with the
 * config server served on this machine, runs the main looper for a few seconds, prints each address
 * the WebView loaded and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = MockWebServer()
        server.start()
        val page = server.url("/app").toString()
        // One response is queued, for the config request, and its i field points at /app on the
        // same server.
        server.enqueue(MockResponse().setBody("{\"i\": \"$page\"}"))
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch)
        // buildActivity only constructs the activity, so setting the private urlString here,
        // before setup() runs onCreate, makes the app fetch its config from the mock server.
        MainActivity::class.java.getDeclaredField("urlString").apply { isAccessible = true }
            .set(controller.get(), server.url("/ym_ly.json").toString())
        val activity = controller.setup().get()
        var last: String? = null
        repeat(30) {
            // The real sleep lets the server and background threads move. idleFor then advances
            // the paused main looper by 100 ms, so 30 rounds cover about three seconds.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val loaded = shadowOf(activity.mWebView.view as android.webkit.WebView).lastLoadedUrl
            // An address is printed only when it differs from the last one printed.
            if (loaded != null && loaded != last) {
                println("loaded: $loaded")
                last = loaded
            }
        }
        val root = activity.window.decorView
        // createBitmap throws if the decor view has not been laid out to a non-zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and writing fails if no target folder
        // exists there.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: target/start.png")
        server.shutdown()
    }
}
