/*
 * Builds the Retrofit Server service on one shared OkHttp client with 30-second read and connect
 * timeouts. An interceptor reads the stored JWT from PreferenceHelper on every request, so token
 * changes apply without rebuilding anything. The companion's init creates apiService, and
 * updateDomain rebuilds it from getBaseUrl.
 */
package com.wellavia.lsly.net

import android.text.TextUtils
import com.wellavia.lsly.utils.PreferenceHelper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val isLocalServer = false
const val isTestServer = ""

class Net {
    companion object {
        // Adds the stored JWT as a bearer token to every request when one is present
        private val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val request: Request = chain.request()
            val newBuild: Request.Builder = request.newBuilder()
            // TextUtils.isEmpty is true for null or empty, so a request without a stored token
            // goes out unchanged.
            if (!TextUtils.isEmpty(with(PreferenceHelper) { instance().jwtToken }))
                newBuild.header("Authorization", "Bearer " + with(PreferenceHelper) { instance().jwtToken })
            chain.proceed(newBuild.build())
        }.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build()
        lateinit var apiService: Server

        private fun getBaseUrl(): String {
            //正式线
            return "https://api.shop.example"
        }

        init {
            apiService = Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Server::class.java)
        }

        /**
         * Replaces apiService; callers still holding the previous Server instance keep using its
         * base URL.
         */
        fun updateDomain() {
            apiService = Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Server::class.java)
        }
    }
}
