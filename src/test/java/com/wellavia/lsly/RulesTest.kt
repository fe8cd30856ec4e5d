/*
 * Checks helpers on their own, outside MainActivity: EventManager's per-observer delivery,
 * DownloadFile's retries and progress codes against a local server, MySensorEventListener's
 * heading smoothing from the orientation sensor or from gravity plus the magnetic field, and the
 * MAC address format.
 */
package com.wellavia.lsly

import android.hardware.Sensor
import com.wellavia.lsly.event.EventManager
import com.wellavia.lsly.event.MySensorEventListener
import com.wellavia.lsly.event.Observer
import com.wellavia.lsly.utils.DeviceIdUtils
import com.wellavia.lsly.utils.DownloadFile
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun eventsReachEachObserverOnceUntilUnregistered() {
        val received = ArrayList<Int>()
        val observer = object : Observer {
            override fun onEvent(event: Int, vararg args: Any?) { received.add(event) }
            override fun listEvents() = intArrayOf(0)
        }
        // Registered twice, yet called once per event; event 1 is not in listEvents, so it is not
        // delivered.
        EventManager.register(observer)
        EventManager.register(observer)
        EventManager.notify(0)
        EventManager.notify(1)
        // Delivery is posted to the main looper, hence the idle before each check.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0), received)
        EventManager.unregister(observer)
        EventManager.notify(0)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0), received)
    }

    @Test
    fun downloadReportsProgressRetriesFailuresAndSkipsAnEmptyMd5() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(404))
        // Queue order matters: attempt one gets 404, attempt two gets a 32 KiB body in 8 KiB
        // bursts every 50 ms so progress steps are seen, then both attempts of the second call get
        // 404.
        server.enqueue(MockResponse().setBody(okio.Buffer().write(ByteArray(32 * 1024))).throttleBody(8 * 1024, 50, TimeUnit.MILLISECONDS))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(404))
        val path = File(RuntimeEnvironment.getApplication().cacheDir, "f.apk").path
        val codes = ArrayList<Int>()
        val download = DownloadFile.getInstance(RuntimeEnvironment.getApplication())
        // retryTimes 1 means two attempts; with an empty md5 the body is accepted, so 200 follows
        // rising percents in 1..99.
        download.downloadFile(server.url("/f").toString(), path, "", { codes.add(it) }, 1)
        assertEquals(200, codes.last())
        assertTrue(codes.dropLast(1).isNotEmpty() && codes.dropLast(1).all { it in 1..99 })
        assertEquals(codes.dropLast(1).sorted(), codes.dropLast(1))

        codes.clear()
        download.downloadFile(server.url("/f").toString(), path, "", { codes.add(it) }, 1)
        assertEquals(listOf(-100), codes)
        // One request per attempt, two for each call.
        assertEquals(4, server.requestCount)
        server.shutdown()
    }

    @Test
    fun headingNearNorthIsReportedRawAndSeedsTheNextThreeReadingAverage() {
        val headings = ArrayList<Float>()
        val magneticHeadings = ArrayList<Float>()
        val listener = MySensorEventListener(object : MySensorEventListener.SensorEventCallback {
            override fun onXmfChange(x: Float) {}
            override fun onYmfChange(y: Float) {}
            override fun onZOrientationChange(zOrientation: Float) { headings.add(zOrientation) }
            override fun onZmfChange(zm: Float) { magneticHeadings.add(zm) }
        })
        val orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        // 359.4 and 0.2 are reported as they are; 0.2 then starts a group of three, giving (0.2 +
        // 30 + 30) / 3 ≈ 20.07, and the last two 30s produce no callback.
        for (heading in listOf(359.4f, 0.2f, 30f, 30f, 30f, 30f)) {
            listener.onSensorChanged(SensorEventBuilder.newBuilder(orientation, floatArrayOf(heading, 0f, 0f)).build())
        }
        assertEquals(listOf(359.4f, 0.2f, (0.2f + 30f + 30f) / 3f), headings)

        // Lying flat, with the field's horizontal part turned so that the top points at each heading
        magneticHeadings.clear()
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Gravity straight down the z axis means the device lies flat.
        listener.onSensorChanged(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, 9.8f)).build())
        val magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        for (heading in listOf(359.6, 0.3, 30.0, 30.0, 30.0, 30.0)) {
            // A horizontal field of (-20 sin h, 20 cos h) with -40 vertical puts the heading at h;
            // the same rule then gives 359.6, 0.3 and (0.3 + 30 + 30) / 3 = 20.1.
            val field = floatArrayOf(-20 * sin(Math.toRadians(heading)).toFloat(), 20 * cos(Math.toRadians(heading)).toFloat(), -40f)
            listener.onSensorChanged(SensorEventBuilder.newBuilder(magnetic, field).build())
        }
        assertEquals(3, magneticHeadings.size)
        assertEquals(359.6f, magneticHeadings[0], 0.01f)
        assertEquals(0.3f, magneticHeadings[1], 0.01f)
        assertEquals(20.1f, magneticHeadings[2], 0.01f)
    }

    @Test
    fun macAddressIsHexPairsOrEmptyWithoutAWirelessInterface() {
        val mac = DeviceIdUtils.getMacAddress(RuntimeEnvironment.getApplication())
        // Either empty, when no wireless interface is found, or six lowercase hex pairs joined by
        // colons.
        assertTrue(mac, mac.isEmpty() || mac.matches(Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}")))
    }
}
