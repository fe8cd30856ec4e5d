/*
 * Groups stateless helpers in a companion object so callers use them without an instance: APK
 * install and settings intents, timestamp and zero-padding formatters, picture copying and
 * MediaStore saving, pinch distance, location checks, EXIF-style rational coordinate strings and a
 * GCJ-02 to WGS-84 offset. The coordinate conversion runs transformGCJ2WGS, then delta, then
 * transformLat and transformLon, and all of them share the private constants PI, A and EE.
 * getCaptureImagePath and getPicturesPath create their directory on demand and return it with a
 * trailing slash. copyPicture needs that slash, since it joins dstPath and name with no separator.
 */
package com.wellavia.lsly.utils

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class SystemUtil {

    companion object {
        /**
         * 调用系统安装应用
         */
        fun installApk(path: String, mCtx: Context) {
            val intent = Intent(Intent.ACTION_VIEW)
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start
            // the installer. The read grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            val apkFile = File(path)
            // The authority is the package name plus ".fileprovider", so a FileProvider with that
            // authority must be declared. getUriForFile throws if the file lies outside the
            // provider's configured roots.
            val contentUri = FileProvider.getUriForFile(mCtx, mCtx.applicationContext.packageName + ".fileprovider", apkFile)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
            mCtx.startActivity(intent)
        }

        /**
         * 获取当前应用程序的包名
         */
        fun getPackageName(context: Context): String {
            // Looks the package up through PackageManager and returns its name. Any exception is
            // printed, and the method falls back to an empty string.
            try {
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
                return packageInfo.packageName
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        /**
         * 根据时间戳格式化时间
         */
        fun formatTime(time: Long): String {
            // The pattern yields 14 digits (year, month, day, hour, minute, second) with no
            // separators, in the default time zone. A new formatter is built per call, so no
            // SimpleDateFormat instance is shared between threads.
            return SimpleDateFormat("yyyyMMddHHmmss").format(Date(time))
        }

        /**
         * 根据时间和拓展名格式化时间，用于拍照获取文件名
         */
        fun formatTime(time: Long, file: String): String {
            // Same 14-digit stamp with the extension appended verbatim, so callers pass the dot
            // themselves, e.g. ".jpg".
            return SimpleDateFormat("yyyyMMddHHmmss").format(Date(time)) + file
        }

        /**
         * 保证随机数4位数
         */
        fun formatRandom(i: Int): String {
            val random = i.toString()

            // Left-pads by character count: 7 → "0007", 42 → "0042", 123 → "0123". Four or more
            // characters pass through unchanged, e.g. 12345 stays "12345".
            return if (random.length == 1) {
                "000$random"
            } else if (random.length == 2) {
                "00$random"
            } else if (random.length == 3) {
                "0$random"
            } else {
                random
            }
        }

        /**
         * 保存到相册
         */
        fun saveAlbum(path: String, name: String, context: Context) {
            try {
                // Inserts a copy of the file into the MediaStore images table under the given
                // title. A missing file is only logged, and the scan broadcast below is still
                // sent.
                MediaStore.Images.Media.insertImage(context.contentResolver, path, name, null)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            // 最后通知图库更新
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + path)
                )
            )
        }

        //保存相片到指定目录并直接保存
        @Throws(IOException::class)
        fun copyPicture(srcPath: String, dstPath: String, name: String) {
            // The destination is dstPath and name concatenated directly, so dstPath must end with
            // a slash, as getPicturesPath's result does.
            val src = File(srcPath)
            val out = File(dstPath + name)
            Log.d("ssd", out.getName());
            //如果文件已经存在则删除原文件
            out.delete()

            // Starting from an empty file matters because the loop below appends chunks rather
            // than overwriting.
            out.createNewFile();

            // Copies through one reused buffer of 1024000 bytes. Only the first `read` bytes of
            // each pass are appended, and read returns -1 at end of stream, which ends the loop.
            val data = ByteArray(1024000)
            FileInputStream(src).use { input ->
                while (true) {
                    val read = input.read(data)
                    if (read <= 0) {
                        break
                    }
                    out.appendBytes(data.copyOfRange(0, read))
                }
            }
        }

        /**
         * 计算两点的间距
         */
        fun twoPointDistance(event: MotionEvent?): Float {
            // Expects a multi-touch event with pointers at indices 0 and 1; a null event yields 0.
            // Example: points (0,0) and (3,4) give x = -3, y = -4 and a distance of 5.
            if (null == event) {
                return 0f
            }
            //注意是getX()
            val x = event.getX(0) - event.getX(1)
            val y = event.getY(0) - event.getY(1)
            //两点间距离的公式
            return sqrt((x * x + y * y).toDouble()).toFloat()
        }

        fun goToPermissionSetting(ctx: Context) {
            // Opens the system details page for this app, where the user can grant permissions by
            // hand. The package: URI carries the current package name.
            val intent = Intent()
            //下面这种方案是直接跳转到当前应用的设置界面。
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.parse("package:" + ctx.packageName)
            intent.data = uri
            ctx.startActivity(intent)
        }

        /*********************************************** 大量图片 ********************************************************/

        fun getCaptureImagePath(mCtx: Context): String {
            // Builds a path under the app's external cache directory ending in /images/ and
            // creates that directory if it is absent.
            val s = "${mCtx.externalCacheDir}/images/"
            val dirPath = File(s)
            if (!dirPath.exists() || !dirPath.isDirectory) {
                dirPath.mkdirs()
            }
            return s
        }

        fun getAllImagesFromAndroidDataDir(mCtx: Context): java.util.ArrayList<File>? {
            val fileList = java.util.ArrayList<File>()
            val path = getCaptureImagePath(mCtx)
            val file = File(path)
            // Proceeds only when the path exists and is not a plain file. Every entry is added
            // with no filter on type, and when nothing is added the result is an empty list, not
            // null.
            if (file.exists() && !file.isFile) {
                val listFiles = file.listFiles()
                for (file1 in listFiles)
                    fileList.add(file1)
            }
            return fileList
        }

        fun getSizeByMb(size: Int): String {
            // Converts bytes to megabytes with one decimal: 5242880 → "5.0", 1572864 → "1.5".
            // String.format uses the default locale, so the decimal separator may be a comma.
            val sizeMb = size / 1024f / 1024f
            return String.format("%.1f", sizeMb)
        }

        /**************************************************** 坐标转换 **************************************************/

        fun isLocServiceEnable(context: Context): Boolean {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Location counts as enabled when either the GPS or the network provider is on.
            return gps || network
        }

        fun convertLatLngToString(latitude: Double): String {
            val sb = StringBuilder()
            // Builds a rational triple from the absolute value, so the sign is dropped. Each term
            // is in degrees: minutes over 60, and seconds scaled by 100000 over 100000 * 3600.
            // Example: 30.5 gives d = 30, loc = 30, f = 30, loc = 0, s = 0, so the result is
            // "30/1,30/60,0/360000000".
            var loc = Math.abs(latitude)
            val d = loc.toInt()
            loc = loc * 60 - d * 60
            val f = loc.toInt()
            loc = loc * 60 - f * 60
            val s = (loc * 100000f).toInt()
            sb.append(d).append("/").append(1).append(",").append(f).append("/").append(60)
                .append(",").append(s).append("/").append(100000 * 3600)
            return sb.toString()
        }

        fun convertLatLngStrToDouble(formatExifStr: String?): Double {
            // Splits on commas and sums each numerator/denominator as a float quotient, so
            // convertLatLngToString's output reads back as decimal degrees:
            // "30/1,30/60,0/360000000" → 30 + 0.5 + 0 = 30.5. Null or empty input returns 0.0.
            return if (TextUtils.isEmpty(formatExifStr)) {
                0.0
            } else {
                val split = formatExifStr!!.split(",").toTypedArray()
                var result = 0.0
                for (path in split) {
                    val split1 = path.split("/").toTypedArray()
                    result += split1[0].toFloat() / split1[1].toFloat()
                }
                result
            }

        }

        fun transformGCJ2WGS(gcjLat: Double, gcjLon: Double): Pair<Double, Double> {
            var wgsLat: Double
            var wgsLng: Double
            // Subtracts the offset that delta computes at the GCJ point itself, in a single step
            // with no iteration.
            val d = delta(gcjLat, gcjLon)
            wgsLat = gcjLat - d.first
            wgsLng = gcjLon - d.second
            return Pair(wgsLat, wgsLng)
        }

        private const val PI = 3.14159265358979324
        private const val A = 6378245.0
        private const val EE = 0.00669342162296594323

        //用于GCJ-02坐标(火星坐标系)转WGS-84
        private fun delta(lat: Double, lon: Double): Pair<Double, Double> {
            // Both polynomial offsets are evaluated on coordinates shifted by 105 in longitude and
            // 35 in latitude.
            val dLat = transformLat(lon - 105.0, lat - 35.0)
            val dLon = transformLon(lon - 105.0, lat - 35.0)
            val radLat = lat / 180.0 * PI
            var magic = sin(radLat)
            // magic = 1 - EE·sin²(lat), which scales the radius A before the offsets are converted
            // to degrees.
            magic = 1 - EE * magic * magic
            val sqrtMagic = sqrt(magic)
            // The latitude offset is divided by a radius term built from A·(1-EE) and magic^1.5.
            // The longitude offset is divided by A/sqrt(magic)·cos(lat), so it grows as cos(lat)
            // shrinks.
            var mLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
            var mLon = dLon * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
            return Pair(mLat, mLon)
        }

        /**
         * Sums a polynomial in x and y and three sine series; delta converts the result into a
         * degree offset.
         */
        private fun transformLat(x: Double, y: Double): Double {
            var ret =
                -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
            ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
            ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
            ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
            return ret
        }

        /**
         * Follows the same shape as transformLat with its own coefficients, but its sine series
         * depend on x only.
         */
        private fun transformLon(x: Double, y: Double): Double {
            var ret =
                300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
            ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
            ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
            ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
            return ret
        }

        fun isInstallPackage(mCtx: Context, pkg: String): Boolean {
            // Scans the installed packages linearly and compares names with TextUtils.equals.
            // Which packages the list contains depends on the package visibility rules of newer
            // Android versions.
            val installedPackages = mCtx.packageManager.getInstalledPackages(0)
            if (installedPackages != null) {
                for (installedPackage in installedPackages) {
                    if (TextUtils.equals(pkg, installedPackage.packageName)) {
                        return true
                    }
                }
            }
            return false
        }

        fun getPicturesPath(): String {
            // A fixed subfolder of the shared Pictures directory, created on demand and returned
            // with a trailing slash.
            val path =
                "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath}/WellaVia/LSBZ/"
            val dirPath = File(path)
            if (!dirPath.exists() || !dirPath.isDirectory) {
                dirPath.mkdirs()
            }
            return path
        }
    }

}
