/*
 * Stand-in for Baidu's location SDK, which no registry serves: a plain location client on Android's
 * LocationManager, with only the members this app calls. start() asks the providers that the mode
 * names for updates at the scan span and hands each fix on, as the provider gave it, as a BDLocation.
 */
package com.baidu.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class LocationClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = ArrayList<BDAbstractLocationListener>()
    private var option = LocationClientOption()

    private val fixListener = LocationListener { fix ->
        val type = if (fix.provider == LocationManager.GPS_PROVIDER) BDLocation.TypeGpsLocation else BDLocation.TypeNetWorkLocation
        val location = BDLocation(type, fix.accuracy, fix.latitude, fix.longitude)
        listeners.forEach { it.onReceiveLocation(location) }
    }

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    @SuppressLint("MissingPermission")
    fun start() {
        val providers = if (option.locationMode == LocationClientOption.LocationMode.Device_Sensors) {
            listOf(LocationManager.GPS_PROVIDER)
        } else {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        }
        providers.filter { it in locationManager.allProviders }.forEach {
            locationManager.requestLocationUpdates(it, option.scanSpan.toLong(), 0f, fixListener, Looper.getMainLooper())
        }
    }

    fun stop() {
        locationManager.removeUpdates(fixListener)
    }
}
