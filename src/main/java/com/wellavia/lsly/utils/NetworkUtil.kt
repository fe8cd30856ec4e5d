/*
 * Reports whether the system has an active network that is connected; having no active network
 * counts as offline.
 */
package com.wellavia.lsly.utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtil {
    companion object {
        fun checkedNetWork(context: Context): Boolean {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo?.isConnected == true
        }
    }
}
