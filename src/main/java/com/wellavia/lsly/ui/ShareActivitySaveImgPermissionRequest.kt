/*
 * Lets a rationale UI proceed with or cancel the save permission request later, holding the
 * activity weakly so a pending request does not keep it alive; both calls do nothing once it is
 * gone.
 */
package com.wellavia.lsly.ui

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class ShareActivitySaveImgPermissionRequest(target: ShareActivity) : PermissionRequest {
  private val weakTarget: WeakReference<ShareActivity> = WeakReference(target)

  override fun proceed() {
    val target = weakTarget.get() ?: return
    ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMG, REQUEST_SAVEIMG)
  }

  override fun cancel() {
    val target = weakTarget.get() ?: return
    target.onStoragePermissionDenied()
  }
}
