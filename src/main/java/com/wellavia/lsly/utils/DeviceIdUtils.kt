/*
 * Reads device identifiers: IMEI values and the MEID through reflection on
 * android.os.SystemProperties.get(String, String), and the wlan0 MAC address. getMEID2IMEI
 * combines the two reflective readers, putting the IMEI entries first and the MEID last. Both
 * readers catch four reflection exceptions, log them and return an empty result instead.
 * getMacAddress picks its source by API level: NetworkInterface bytes from API 23 upward,
 * WifiManager connection info below that.
 */
package com.wellavia.lsly.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.util.Log

import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.net.SocketException

class DeviceIdUtils {
    companion object{
        //获取imei列表并追加meid
        @JvmStatic
        fun getMEID2IMEI(): List<String> {
            // getMEID returns "" on failure, so the list always gains a last entry; IMEIs "a,b"
            // with no MEID give [a, b, ""].
            val meid = getMEID()
            val imeiList = getIMEI()

            // getIMEI can return the read-only emptyList(), so a mutable copy is needed before
            // appending.
            val ids = imeiList.toMutableList()
            ids.add(meid)
            return ids
        }

        //获取手机卡的IMEI码
        @JvmStatic
        fun getIMEI(): List<String> {


            try {
                //利用反射获取 IMEI码
                val c = Class.forName("android.os.SystemProperties")
                // Passing both parameter types selects the two-argument get(key, default)
                // overload.
                val get = c.getMethod("get", *arrayOf<Class<*>>(String::class.java, String::class.java))
                // A null receiver works only for a static method, and the "" default makes a
                // missing property come back as an empty string.
                val ret1 = get.invoke(null, "ril.gsm.imei", "") as String
                //按逗号拆分，去掉末尾的空项
                if (!TextUtils.isEmpty(ret1)) {
                    // "a,b," splits to [a, b, ""] and becomes [a, b]; an inner empty item such as
                    // in "a,,b" is kept.
                    val split = ret1.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                    return split.toList()
                }
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                Log.w("IMEI", "getIMEI error : " + e.message)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                Log.w("IMEI", "getIMEI error : " + e.message)
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                Log.w("IMEI", "getIMEI error : " + e.message)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                Log.w("IMEI", "getIMEI error : " + e.message)
            }
            // Reached when the property is empty or one of the caught exceptions occurred.
            return emptyList()

        }

        /**
         * 获取手机的MEID码
         */
        @JvmStatic
        fun getMEID(): String {
            try {
                //利用反射获取 MEID码
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", *arrayOf<Class<*>>(String::class.java, String::class.java))
                val ret1 = get.invoke(null, "ril.cdma.meid", "") as String

                // "unknown" is treated the same as a missing value.
                if (!TextUtils.isEmpty(ret1) && "unknown" != ret1) {
                    return ret1
                }
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                Log.w("MEID", "getMEID error : " + e.message)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                Log.w("MEID", "getMEID error : " + e.message)
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                Log.w("MEID", "getMEID error : " + e.message)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                Log.w("MEID", "getMEID error : " + e.message)
            }

            return ""
        }
        //获取mac地址
        @JvmStatic
        @Throws(SocketException::class)
        fun getMacAddress(context: Context): String {
            var mac = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Returns "" when no wlan0 interface exists or it reports no hardware address.
                val all = NetworkInterface.getByName("wlan0")?.hardwareAddress ?: return mac

                val buf = StringBuffer()
                for (i in all.indices) {
                    // Each byte is appended as two hex digits, so 0x0A and 0xF0 give "0a:f0".
                    buf.append(String.format("%02x", all[i]))
                    // Colons go only between bytes, so six bytes give a 17-character string.
                    if (i < all.size - 1) {
                        buf.append(":")
                    }
                }
                return buf.toString()

            } else {
                val wifiMan = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInf = wifiMan.connectionInfo
                mac = wifiInf.macAddress
            }
            return mac
        }
    }
}
