/*
 * Wraps a pending fine-location request for initGpsUtil: proceed asks the system under
 * REQUEST_INITGPSUTIL, whose answer the dispatcher routes, and cancel reports onGpsDenied.
 */
package com.wellavia.lsly

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference

internal class MainActivityInitGpsUtilPermissionRequest(target: MainActivity)
    : permissions.dispatcher.PermissionRequest {

    /**
     * The reference is weak, so a pending request does not keep the activity alive; once the
     * activity is collected, both methods return without acting.
     */
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target: MainActivity = weakTarget.get() ?: return
        ActivityCompat
                .requestPermissions(
                        target,
                        PERMISSION_INITGPSUTIL,
                        REQUEST_INITGPSUTIL)
    }

    override fun cancel() {
        val target: MainActivity = weakTarget.get() ?: return
        target.onGpsDenied()
    }
}
