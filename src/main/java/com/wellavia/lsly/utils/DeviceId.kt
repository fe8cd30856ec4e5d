package com.wellavia.lsly.utils

import android.content.Context
import android.provider.Settings

class DeviceId {
    companion object {
        /**
         * The app's versionCode, compared with the config's "v".
         */
        fun getAppver(context: Context): Int {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }

        fun getAndroidID(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }

        /**
         * Screen width and height in pixels, such as "1080x1920".
         */
        fun getWH(context: Context): String {
            val dm = context.resources.displayMetrics
            return "${dm.widthPixels}x${dm.heightPixels}"
        }
    }
}
