/*
 * Gates three activity actions behind runtime permissions. Each WithPermissionCheck function runs
 * its action at once when the permission is held. Otherwise it shows a rationale or asks the
 * system under its own request code. The system's answer comes back through
 * onRequestPermissionsResult, which uses that code to run the action on a grant, or to choose the
 * never-ask-again or denied callback. The proceed and cancel functions do what the request classes
 * do, but hold the activity directly rather than weakly.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.wellavia.lsly

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_CHECKSDPERMISSION = 0

private val PERMISSION_CHECKSDPERMISSION = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

internal const val REQUEST_INITGPSUTIL = 1

internal val PERMISSION_INITGPSUTIL = arrayOf("android.permission.ACCESS_FINE_LOCATION")

/**
 * Both location requests ask for the same permission, so only the distinct codes 1 and 2 let the
 * result handler resume initGpsUtil or initLocationOption respectively.
 */
internal const val REQUEST_INITLOCATIONOPTION = 2

internal val PERMISSION_INITLOCATIONOPTION = arrayOf("android.permission.ACCESS_FINE_LOCATION")

fun MainActivity.initGpsUtilWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITGPSUTIL)) {
        initGpsUtil()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITGPSUTIL)) {
            onGpsShowRationale()
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_INITGPSUTIL, REQUEST_INITGPSUTIL)
        }
    }
}

/**
 * Unlike the location checks, there is no rationale branch: a missing storage permission is
 * requested straight away.
 */
fun MainActivity.checkSdPermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_CHECKSDPERMISSION)) {
        checkSdPermission()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_CHECKSDPERMISSION, REQUEST_CHECKSDPERMISSION)
    }
}

fun MainActivity.initLocationOptionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITLOCATIONOPTION)) {
        initLocationOption()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITLOCATIONOPTION)) {
            onGpsShowRationale()
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_INITLOCATIONOPTION, REQUEST_INITLOCATIONOPTION)
        }
    }
}

internal fun MainActivity.proceedInitGpsUtilPermissionRequest() {
    ActivityCompat.requestPermissions(this, PERMISSION_INITGPSUTIL, REQUEST_INITGPSUTIL)
}

internal fun MainActivity.cancelInitGpsUtilPermissionRequest() {
    onGpsDenied()
}

internal fun MainActivity.proceedInitLocationOptionPermissionRequest() {
    ActivityCompat.requestPermissions(this, PERMISSION_INITLOCATIONOPTION, REQUEST_INITLOCATIONOPTION)
}

internal fun MainActivity.cancelInitLocationOptionPermissionRequest() {
    onGpsDenied()
}

/**
 * Request codes other than 0, 1 and 2 match no branch of the when and are ignored.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        // Storage acts only on a grant; a denial calls nothing.
        REQUEST_CHECKSDPERMISSION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                checkSdPermission()
            }
        }
        REQUEST_INITGPSUTIL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initGpsUtil()
            } else {
                // After a denial, a false rationale answer means the system will no longer show
                // the dialog, so onGpsNeverAskAgain runs; a true answer is a plain refusal and
                // goes to onGpsDenied.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITGPSUTIL)) {
                    onGpsNeverAskAgain()
                } else {
                    onGpsDenied()
                }
            }
        }
        REQUEST_INITLOCATIONOPTION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initLocationOption()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITLOCATIONOPTION)) {
                    onGpsNeverAskAgain()
                } else {
                    onGpsDenied()
                }
            }
        }
    }
}
