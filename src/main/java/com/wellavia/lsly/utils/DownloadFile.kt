/*
 * Fetches a URL to a file on the calling thread, hashing bytes as they are written, and repeats
 * the fetch until the hash is accepted or the attempts run out. downloadFile owns the retries and
 * the final 200 or -100; download makes one attempt and reports rising percents. getInstance
 * builds one shared object lazily under a lock.
 */
package com.wellavia.lsly.utils

import android.content.Context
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
        // Runs retryTimes + 1 attempts: with retryTimes 1, a 404 followed by a good body still
        // ends in 200.
        for (attempt in 0..retryTimes) {
            val digest = download(url, path, callback)
            // An empty md5 accepts any complete download; otherwise the case of the hex digits is
            // ignored.
            if (digest != null && (md5.isEmpty() || digest.equals(md5, ignoreCase = true))) {
                callback(200)
                return
            }
        }
        callback(-100)
    }

    /**
     * Writes url to path and returns the file's MD5 in hex, or null when the download failed.
     */
    private fun download(url: String, path: String, callback: (Int) -> Unit): String? {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            // Is -1 when the server sends no length, which turns off both the percents and the
            // length check.
            val total = connection.contentLengthLong
            val digest = MessageDigest.getInstance("MD5")
            var done = 0L
            var lastPercent = 0
            connection.inputStream.use { input ->
                FileOutputStream(path).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        // Each attempt starts lastPercent at 0, so a retry can report lower
                        // percents again.
                        if (percent in 1..99 && percent > lastPercent) {
                            lastPercent = percent
                            callback(percent)
                        }
                    }
                }
            }
            // A body that differs from its declared length fails the attempt.
            if (total >= 0 && done != total) return null
            return digest.digest().joinToString("") { "%02x".format(it) }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        @Volatile
        private var instance: DownloadFile? = null

        fun getInstance(context: Context): DownloadFile {
            return instance ?: synchronized(this) { instance ?: DownloadFile().also { instance = it } }
        }
    }
}
