/*
 * Groups static helpers that download an APK on a background thread and hand it to the system
 * installer, decode Base64 text into a file or a Bitmap, and convert dp to pixels. The download
 * helper calls installApk only after its callback reports 200, passing a path inside the app cache
 * directory.
 */
package com.wellavia.lsly.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.Toast
import androidx.core.content.FileProvider
import com.wellavia.lsly.GApplication
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class Utils {
    companion object{

        /**
         * The target path is cacheDir plus "/" plus fileName, so "app.apk" becomes
         * "<cacheDir>/app.apk". The toast shows on the calling thread, while the download runs on
         * a new Thread so the caller is not blocked.
         */
        fun toDownload(context: Context, downloadUrl: String, fileName: String, md5: String){
            val targetFileDir = context.cacheDir.absolutePath + "/" + fileName
            Toast.makeText(context,"正在后台下载...",Toast.LENGTH_LONG).show()
            Thread(Runnable {
                val downloadFile = DownloadFile.getInstance(GApplication.getApp())
                downloadFile.downloadFile(downloadUrl, targetFileDir, md5, { s ->

                    if(s == 200) {
                        installApk(targetFileDir, GApplication.getApp())
                    }


                },3)
            }).start()
        }

        /**
         * APK安装.
         */
        fun installApk(path: String,mCtx: Context) {



            //跳到应用安装界面,并制定应用
            val intent = Intent(Intent.ACTION_VIEW)
            // 由于没有在Activity环境下启动Activity,设置下面的标签
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI built below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val file = File(path)
            // The authority must match a FileProvider declared as package name plus ".provider",
            // and the file must lie under that provider's configured paths, or getUriForFile
            // throws.
            val fileUri = FileProvider.getUriForFile(
                mCtx,
                mCtx.applicationContext.packageName + ".provider",
                file
            )
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
            mCtx.startActivity(intent)
        }

        /**
         * Returns true only when the write finishes without FileNotFoundException or IOException.
         */
        fun base64ToFile(base64Str: String?,path:String?): Boolean{
            var isBase64 = true
            val bytes = Base64.decode(base64Str, Base64.NO_WRAP)
            for (i in bytes.indices) {
                if (bytes[i] < 0) {//调整异常数据
                    bytes[i] = (bytes[i] + 256).toByte()
                }
            }
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(path)//设置本地文件路径
                fos.write(bytes)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                isBase64=false
                e.printStackTrace()
            } catch (e: IOException) {
                isBase64=false
                e.printStackTrace()
            } finally {
                fos?.close()
            }


            return isBase64
        }

        fun base64ToBitmap(base64Str:String):Bitmap?{
            val arr = base64Str.split(",")
            // A data URI such as "data:image/png;base64,AAAA" splits into two parts and only the
            // payload is decoded; with no comma, or with more than one, the whole string is
            // decoded.
            val bytes = Base64.decode(if (arr.size==2) arr[1] else base64Str, 0)
            for (i in bytes.indices) {
                if (bytes[i] < 0) {//调整异常数据
                    bytes[i] = (bytes[i] + 256).toByte()
                }
            }
            // BitmapFactory returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        }

        fun dp2px(context: Context, dipValue: Float): Float {
            val m: DisplayMetrics = context.getResources().getDisplayMetrics()
            // Scales by the screen density, so 16dp at density 2.0 gives 32.0px, unrounded.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, m)
        }
    }
}
