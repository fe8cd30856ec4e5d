/*
 * Stand-in for StatusBarCompat, which no registry serves: sets the status bar's colour and
 * flags on the window, with only the members this app calls.
 */
package com.githang.statusbar

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Sets the status bar colour and, from API 23, its light-icon flag; setTranslucent adds or clears
 * the decor's full-screen layout flags.
 */
object StatusBarCompat {

    fun setStatusBarColor(activity: Activity, color: Int, lightStatusBar: Boolean) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = if (lightStatusBar) {
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    fun setTranslucent(window: Window, translucent: Boolean) {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        val decor = window.decorView
        decor.systemUiVisibility = if (translucent) {
            decor.systemUiVisibility or flags
        } else {
            decor.systemUiVisibility and flags.inv()
        }
    }
}
