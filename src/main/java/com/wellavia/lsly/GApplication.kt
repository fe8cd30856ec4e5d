/*
 * Stores the Application in onCreate so getApp returns it; calling getApp earlier throws.
 */
package com.wellavia.lsly

import android.app.Application

class GApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private lateinit var app: GApplication

        fun getApp(): GApplication = app
    }
}
