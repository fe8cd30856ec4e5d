/*
 * Keeps login values in one private preferences file, exposed as extension properties on the
 * instance that instance() returns; callers use them inside this object's scope. Each setter goes
 * through editMe, and each getter returns an empty string, or 999 for the return code, when the
 * key was never written.
 */
package com.wellavia.lsly.utils

import android.content.Context
import android.content.SharedPreferences

import com.wellavia.lsly.GApplication

object PreferenceHelper {
    private const val SP_NAME = "DATA"
    private const val TAG_WX_LOGIN_STATE = "TAG_WX_LOGIN_STATE"
    private const val TAG_WX_LOGIN_RET_CODE = "TAG_WX_LOGIN_RET_CODE"
    private const val TAG_WX_LOGIN_CODE = "TAG_WX_LOGIN_CODE"
    private const val TAG_LOGIN_TOKEN = "TAG_LOGIN_TOKEN"


    /**
     * Fetches the file from the application context on every call, so the application must already
     * exist.
     */
    fun instance(): SharedPreferences {
        return customPreference(GApplication.getApp(), SP_NAME)
    }

    private fun customPreference(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }


    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after a
     * write sees the new value.
     */
    private inline fun SharedPreferences.editMe(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    var SharedPreferences.wxLoginState
        get() = getString(TAG_WX_LOGIN_STATE, "")
        set(value) {
            editMe {
                it.putString(TAG_WX_LOGIN_STATE, value)
            }
        }

    var SharedPreferences.wxLoginRetCode
        get() = getInt(TAG_WX_LOGIN_RET_CODE, 999)
        set(value) {
            editMe {
                it.putInt(TAG_WX_LOGIN_RET_CODE, value)
            }
        }

    var SharedPreferences.wxLoginCode
        get() = getString(TAG_WX_LOGIN_CODE, "")
        set(value) {
            editMe {
                it.putString(TAG_WX_LOGIN_CODE, value)
            }
        }
    /**
     * The type is nullable, and assigning null removes the key.
     */
    var SharedPreferences.jwtToken
        get() = getString(TAG_LOGIN_TOKEN, "")
        set(value) {
            editMe {
                it.putString(TAG_LOGIN_TOKEN, value)
            }
        }

    // Assigning any value clears all stored preferences.
    var SharedPreferences.clearValues
        get() = Unit
        set(value) {
            // Removes every key in the file, including keys not defined here.
            editMe {
                it.clear()
            }
        }



}
