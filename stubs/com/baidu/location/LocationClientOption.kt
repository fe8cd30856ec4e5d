/*
 * Stand-in for Baidu's LocationClientOption (see LocationClient): keeps the mode and scan span that
 * the stand-in client uses; the other options are taken and have no effect on it.
 */
package com.baidu.location

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy, Device_Sensors }

    var locationMode = LocationMode.Hight_Accuracy
        private set
    var scanSpan = 0
        private set

    fun setLocationMode(mode: LocationMode) {
        locationMode = mode
    }

    fun setScanSpan(span: Int) {
        scanSpan = span
    }

    fun setCoorType(type: String) {}
    fun setIsNeedAddress(need: Boolean) {}
    fun setIsNeedLocationDescribe(need: Boolean) {}
    fun setNeedDeviceDirect(need: Boolean) {}
    fun setLocationNotify(notify: Boolean) {}
    fun setIgnoreKillProcess(ignore: Boolean) {}
    fun setIsNeedLocationPoiList(need: Boolean) {}
    fun SetIgnoreCacheException(ignore: Boolean) {}
    fun setOpenGps(open: Boolean) {}
    fun setIsNeedAltitude(need: Boolean) {}
    fun setOpenAutoNotifyMode() {}
    fun setOpenAutoNotifyMode(interval: Int, distance: Int, sensitivity: Int) {}
}
