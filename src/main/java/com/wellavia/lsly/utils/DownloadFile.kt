package com.wellavia.lsly.utils

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads a file and checks its MD5. Callback codes: 1..99 the percent done, 200 downloaded and
 * verified, -100 failed after every retry.
 */
class DownloadFile private constructor() {

    fun downloadFile(url: String, path: String, md5: String, callback: (Int) -> Unit, retryTimes: Int) {
        for (attempt in 0..retryTimes) {
            if (download(url, path, callback) && md5Matches(path, md5)) {
                callback(200)
                return
            }
        }
        callback(-100)
    }

    private fun download(url: String, path: String, callback: (Int) -> Unit): Boolean {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            val total = connection.contentLengthLong
            var done = 0L
            var lastPercent = 0
            connection.inputStream.use { input ->
                FileOutputStream(path).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent in 1..99 && percent > lastPercent) {
                            lastPercent = percent
                            callback(percent)
                        }
                    }
                }
            }
            return total < 0 || done == total
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        } finally {
            connection?.disconnect()
        }
    }

    private fun md5Matches(path: String, md5: String): Boolean {
        if (md5.isEmpty()) return true
        val digest = MessageDigest.getInstance("MD5").digest(File(path).readBytes())
        return digest.joinToString("") { "%02x".format(it) }.equals(md5, ignoreCase = true)
    }

    companion object {
        @Volatile
        private var instance: DownloadFile? = null

        fun getInstance(context: Context): DownloadFile {
            return instance ?: synchronized(this) { instance ?: DownloadFile().also { instance = it } }
        }
    }
}
