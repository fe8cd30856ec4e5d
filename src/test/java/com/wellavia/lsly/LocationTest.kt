/*
 * Drives the location bridge call and the GPS helper through MainActivity's fine-location
 * permission flow: the first request, the rationale dialog, the refusal toast, the dialog that
 * leads to app settings and the one shown while location is off. Readings come back through
 * callbackFromNative after SystemUtil.transformGCJ2WGS.
 */
package com.wellavia.lsly

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.wellavia.lsly.utils.SystemUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class LocationTest : AppTest() {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    private fun locationManager() = shadowOf(app().getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * Feeds a fine-location answer straight to the activity and runs the looper so its dialogs and
     * toasts appear.
     */
    private fun answerPermission(requestCode: Int, granted: Boolean) {
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(requestCode, arrayOf(fine), intArrayOf(result))
        idle()
    }

    @Test
    fun locationAsksPermissionThenSendsTheFixInWgs84() {
        launchLoaded()
        bridge().location(4, 1)
        val request = shadowOf(activity).lastRequestedPermission
        // Without the permission, location asks for fine location alone.
        assertEquals(fine, request.requestedPermissions.single())

        // Granted in the shadow too, so later permission checks agree with the answer.
        shadowOf(app()).grantPermissions(fine)
        // With location services off, a granted answer leads to a dialog instead of a reading.
        locationManager().setLocationEnabled(false)
        answerPermission(request.requestCode, true)
        assertTrue(dialogMessage().contains("去开启"))

        locationManager().setLocationEnabled(true)
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bridge().location(4, 1)
        locationManager().simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9; longitude = 116.4 })
        idle()
        val wgs = SystemUtil.transformGCJ2WGS(39.9, 116.4)
        // location(4, 1) answers as callbackFromNative(1, 4, ...), so the arguments swap places,
        // and 39.9, 116.4 goes out as its transformGCJ2WGS result.
        assertEquals("javascript:callbackFromNative(1,4,'${wgs.first},${wgs.second}')", loaded())

        // A second call is answered with no new simulated reading: location(5, 2) gives
        // callbackFromNative(2, 5, ...).
        bridge().location(5, 2)
        idle()
        assertEquals("javascript:callbackFromNative(2,5,'${wgs.first},${wgs.second}')", loaded())
    }

    @Test
    fun locationRefusalExplainsToastsOrPointsToSettings() {
        launchLoaded()
        // When a rationale is due, a dialog comes first and its positive button makes the real
        // request.
        shadowOf(app().packageManager).setShouldShowRequestPermissionRationale(fine, true)
        bridge().location(4, 1)
        assertTrue(dialogMessage().contains("再次申请"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val code = shadowOf(activity).lastRequestedPermission.requestCode
        // Refused while a rationale is still due: only a toast.
        answerPermission(code, false)
        assertEquals("暂无精确定位权限", ShadowToast.getTextOfLatestToast())

        // Refused with no rationale due, the dialog points to app settings.
        shadowOf(app().packageManager).setShouldShowRequestPermissionRationale(fine, false)
        answerPermission(code, false)
        assertTrue(dialogMessage().contains("您未开启定位权限"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun gpsHelperStartsOnceGrantedElsePointsToSettings() {
        launchLoaded()
        // Refused, so the settings dialog shows and no GPSUtils is made.
        activity.initGpsUtilWithPermissionCheck()
        answerPermission(shadowOf(activity).lastRequestedPermission.requestCode, false)
        assertTrue(dialogMessage().contains("您未开启定位权限"))
        assertNull(activity.mGpsUtils)

        shadowOf(app()).grantPermissions(fine)
        activity.initGpsUtilWithPermissionCheck()
        idle()
        val first = activity.mGpsUtils
        assertNotNull(first)
        assertEquals(1, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        // Calling again once granted keeps the same instance, and GPS has exactly one update
        // listener.
        activity.initGpsUtilWithPermissionCheck()
        idle()
        assertTrue(first === activity.mGpsUtils)
    }
}
