/*
 * Wraps a pending fine-location request for initLocationOption: proceed asks the system under
 * REQUEST_INITLOCATIONOPTION, and cancel reports the same onGpsDenied as the GPS request.
 */
package com.wellavia.lsly

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference

internal class MainActivityInitLocationOptionPermissionRequest(target: MainActivity)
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
                        PERMISSION_INITLOCATIONOPTION,
                        REQUEST_INITLOCATIONOPTION)
    }

    override fun cancel() {
        val target: MainActivity = weakTarget.get() ?: return
        target.onGpsDenied()
    }
}
