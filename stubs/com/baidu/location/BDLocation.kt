/*
 * Stand-in for Baidu's BDLocation and its listener (see LocationClient): one fix as the stand-in
 * client hands it on.
 */
package com.baidu.location

class BDLocation(val locType: Int, val radius: Float, val latitude: Double, val longitude: Double) {

    fun getLocationDescribe(): String? = null

    companion object {
        const val TypeGpsLocation = 61
        const val TypeNetWorkLocation = 161
    }
}

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation)
}
