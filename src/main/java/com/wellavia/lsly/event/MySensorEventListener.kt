/*
 * Turns raw sensor events into smoothed orientation callbacks. Accelerometer and magnetic readings
 * are stored, while orientation-sensor headings are averaged in batches of three and reported
 * through onZOrientationChange. After every event, calculateOrientation derives heading, pitch and
 * roll from the stored readings. It averages them in batches of ten for x and three for y and zm.
 * An average is reported only when its rounded value differs from the last reported one by more
 * than a threshold.
 */
package com.wellavia.lsly.event

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlin.math.roundToInt

/**
 * 说明:方向传感器变化监听
 */
class MySensorEventListener(callBack: SensorEventCallback) : SensorEventListener {

    private val TAG = "MySensorEventListener"
    private var mCallBack: SensorEventCallback
    /**
     * Threshold for the three-reading batches; at 0, any change in the rounded average is
     * reported. The x batch uses a fixed 5 instead.
     */
    private var OFFSET = 0f


    init {
        this.mCallBack = callBack
    }

    fun setCallback(callBack: SensorEventCallback) {
        this.mCallBack = callBack
    }

    interface SensorEventCallback {
        fun onXmfChange(x: Float)

        fun onYmfChange(y: Float)

        fun onZOrientationChange(zOrientation: Float)

        fun onZmfChange(zm: Float)

    }

    private var currXmfOrientation = 0f

    private var currBatchXmfOrientationTime = 0

    private var currBatchXmfOrientation = 0f

    private var currYmfOrientation = 0f

    private var currBatchYmfOrientationTime = 0

    private var currBatchYmfOrientation = 0f

    private var currZmfOrientation = 0f

    private var currBatchZmfOrientationTime = 0

    private var currBatchZmfOrientation = 0f

    private var currZOrientation = 0f


    private var currBatchZOrientationTime = 0

    private var currBatchZOrientation = 0f


    private var accelerometerValues = FloatArray(3)
    private var magneticFieldValues = FloatArray(3)

    private var startTime:Long = 0



    override fun onSensorChanged(event: SensorEvent?) {
        val type = event?.sensor?.type
        when (type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Copied because the framework may reuse the event object after this call returns.
                System.arraycopy(event!!.values, 0, accelerometerValues, 0, accelerometerValues.size)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event!!.values, 0, magneticFieldValues, 0, magneticFieldValues.size)
            }
            Sensor.TYPE_ORIENTATION -> {
                // The counter is compared before it increments. The first batch therefore takes
                // readings at counts 0, 1 and 2 and closes on the fourth event. Each later batch
                // is seeded at count 1 and closes at 3, so it also holds three readings. Example:
                // with a last value of 10 and a sum of 34.5, the average is 11.5, which rounds to
                // 12, so 11.5 is reported.
                if (currBatchZOrientationTime++ == 3) {
                    if (Math.abs(
                            currZOrientation.roundToInt() - (currBatchZOrientation / 3f).roundToInt()
                        ) > OFFSET
                    ) {
                        currZOrientation = currBatchZOrientation / 3f
                        mCallBack.onZOrientationChange(currZOrientation)
                    }
                    currBatchZOrientationTime = 1
                    currBatchZOrientation = event!!.values[0]
                } else {
                    // Near north, readings jump between 0 and 359, and averaging 359 and 1 would
                    // give 180. So the raw reading is reported and seeds a new batch.
                    if (event!!.values[0].roundToInt() == 0 && currBatchZOrientation > 358 || event.values[0].roundToInt() > 358 && currBatchZOrientation.roundToInt() == 0) {
                        // Reports the raw reading without updating currZOrientation. The test
                        // compares the reading with the running sum rather than its average; for
                        // example, a seed of 359.2 followed by 0.3 reports 0.3.
                        mCallBack.onZOrientationChange(event.values[0])
                        currBatchZOrientationTime = 1
                        currBatchZOrientation = 0f
                    }

                    // After a wrap reset, this leaves the new reading as the only value in the
                    // batch, at count 1.
                    currBatchZOrientation = currBatchZOrientation + event.values[0]
                }
            }
        }

        // Runs for every event whatever its type, even null, so every event advances the x, y and
        // zm counters.
        calculateOrientation()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    private fun calculateOrientation() {
        val values = FloatArray(3)
        val r = FloatArray(9)
        SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticFieldValues)
        // getOrientation yields azimuth, pitch and roll in radians, in that order.
        SensorManager.getOrientation(r, values)
        var zm = Math.toDegrees(values[0].toDouble()).toFloat()
        var cx = Math.toDegrees(values[1].toDouble()).toFloat()
        var cy = Math.toDegrees(values[2].toDouble()).toFloat()
        if (zm < 0) {
            //value[0]是负值，要+360
            zm += 360
        }
        // Shifts pitch and roll by 90 degrees, so a device lying flat reads 90 rather than 0.
        cx = 90 + cx
        cy = 90 + cy

        // Logs at most once a second; startTime starts at 0, so the first call always logs.
        if (System.currentTimeMillis() - startTime >= 1000) {
            startTime = System.currentTimeMillis()
            Log.i(TAG, "GBGBGB Z=" + zm.toInt() + " x=" + cx.toInt() + " Y=" + cy.toInt())
        }
        // Example: with a last value of 90 and a sum of 970, the average of 97 differs by 7, which
        // exceeds 5, so it is reported; an average of 94 would not be.
        if (currBatchXmfOrientationTime++ == 10) {
            if (Math.abs(
                    currXmfOrientation.roundToInt() - (currBatchXmfOrientation / 10f).roundToInt()
                ) > 5
            ) {
                currXmfOrientation = currBatchXmfOrientation / 10f
                mCallBack.onXmfChange(currXmfOrientation)
            }
            currBatchXmfOrientationTime = 1
            currBatchXmfOrientation = cx
        } else {
            currBatchXmfOrientation = currBatchXmfOrientation + cx
        }
        if (currBatchYmfOrientationTime++ == 3) {
            if (Math.abs(
                    currYmfOrientation.roundToInt() - (currBatchYmfOrientation / 3f).roundToInt()
                ) > OFFSET
            ) {
                currYmfOrientation = currBatchYmfOrientation / 3f
                mCallBack.onYmfChange(currYmfOrientation)
            }
            currBatchYmfOrientationTime = 1
            currBatchYmfOrientation = cy
        } else {
            currBatchYmfOrientation = currBatchYmfOrientation + cy
        }

        if (currBatchZmfOrientationTime++ == 3) {
            if (Math.abs(
                    currZmfOrientation.roundToInt() - (currBatchZmfOrientation / 3f).roundToInt()
                ) > OFFSET
            ) {
                currZmfOrientation = currBatchZmfOrientation / 3f
                mCallBack.onZmfChange(currZmfOrientation)
            }
            currBatchZmfOrientationTime = 1
            currBatchZmfOrientation = zm
        } else {
            // Applies the same wrap handling as the orientation-sensor heading, here to the
            // computed zm.
            if (zm.roundToInt() == 0 && currBatchZmfOrientation > 358 || zm.roundToInt() > 358 && currBatchZmfOrientation.roundToInt() == 0) {
                mCallBack.onZmfChange(zm)
                currBatchZmfOrientationTime = 1
                currBatchZmfOrientation = 0f
            }

            currBatchZmfOrientation = currBatchZmfOrientation + zm
        }
    }


}
