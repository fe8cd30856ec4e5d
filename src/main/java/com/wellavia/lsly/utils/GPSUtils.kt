package com.wellavia.lsly.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager

/**
 * Made once the fine location permission is granted: starts GPS updates; the page's fixes are
 * read through the location client.
 */
@SuppressLint("MissingPermission")
class GPSUtils(activity: Activity) {
    private val listener = LocationListener { }

    init {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
    }
}
