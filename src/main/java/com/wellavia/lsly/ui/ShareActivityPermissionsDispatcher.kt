/*
 * Gates saveImg behind write-external-storage permission, using request code 3 to tie the system
 * callback to this flow. saveImgWithPermissionCheck saves at once, shows the rationale, or asks;
 * the result handler then saves or picks a denial handler.
 */
@file:JvmName("ShareActivityPermissionsDispatcher")

package com.wellavia.lsly.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_SAVEIMG = 3

internal val PERMISSION_SAVEIMG = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun ShareActivity.saveImgWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SAVEIMG)) {
        saveImg()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SAVEIMG)) {
            onStorageShowRationale()
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_SAVEIMG, REQUEST_SAVEIMG)
        }
    }
}

fun ShareActivity.proceedSaveImgPermissionRequest() {
    ActivityCompat.requestPermissions(this, PERMISSION_SAVEIMG, REQUEST_SAVEIMG)
}

fun ShareActivity.cancelSaveImgPermissionRequest() {
    onStoragePermissionDenied()
}

fun ShareActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Results for any other request code are ignored.
    when (requestCode) {
        REQUEST_SAVEIMG -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            saveImg()
        } else {
            // A denial with no rationale due is treated as "never ask again"; otherwise it is an
            // ordinary denial.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SAVEIMG)) {
                onStorageNeverAskAgain()
            } else {
                onStoragePermissionDenied()
            }
        }
    }
}
