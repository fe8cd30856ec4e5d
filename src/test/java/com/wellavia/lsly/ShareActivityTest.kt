/*
 * Runs ShareActivity on a screenshot file handed over by path, with native graphics so bitmaps
 * really encode and decode. The tests check that the image is scaled to the scroll view's width
 * and that close finishes. They also check that the WeChat buttons send a provider URI for chat or
 * moments, and that saving asks for storage, then writes to the gallery or leads to app settings.
 */
package com.wellavia.lsly

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import com.wellavia.lsly.ui.ShareActivity
import com.wellavia.lsly.utils.ShareUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes a 100x200 JPEG to the cache and passes its path as imgdata.
     */
    private fun start(): ShareActivity {
        val shot = File(app.cacheDir, "shot.jpg")
        shot.outputStream().use { Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val intent = Intent(app, ShareActivity::class.java).putExtra("imgdata", shot.path)
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        // Nothing is drawn under Robolectric, so the scroll view's pre-draw listeners are fired by
        // hand before the looper runs.
        activity.findViewById<ScrollView>(R.id.sv).viewTreeObserver.dispatchOnPreDraw()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun click(activity: ShareActivity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun imageFitsTheWidthAndCloseFinishes() {
        val activity = start()
        val img = activity.findViewById<ImageView>(R.id.img)
        // The expected width is the scroll view's width less 32 dp, and the 1:2 image makes the
        // height twice that: a 720 px width at density 2 gives 656 by 1312.
        val width = activity.findViewById<ScrollView>(R.id.sv).layoutParams.width - (32 * app.resources.displayMetrics.density).toInt()
        assertEquals(width, img.layoutParams.width)
        assertEquals(width * 2, img.layoutParams.height)
        click(activity, R.id.share_btn_close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chatAndMomentsSendTheImageToWechat() {
        val activity = start()
        for ((button, scene) in listOf(R.id.share_btn_wechat to 0, R.id.share_btn_wechat_moment to 1)) {
            click(activity, button)
            val toWechat = shadowOf(app).nextStartedActivity
            assertEquals("com.tencent.mm", toWechat.component!!.packageName)
            // Scene 0 is the chat button and 1 the moments button; both send the image as a
            // content URI from the app's provider.
            assertEquals(scene, toWechat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
            assertEquals("content://com.wellavia.lsly.provider/pictures/jietu.jpg", toWechat.getStringExtra("_wximageobject_imagePath"))
        }

        // A text file under the shared picture's name makes toWechat toast and start nothing; the
        // toast comes later, hence the wait.
        val notAnImage = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "jietu.jpg").apply { writeText("x") }
        ShareUtils.toWechat(activity, notAnImage.path, 0)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun saveWritesTheGalleryOrPointsToSettings() {
        val activity = start()
        click(activity, R.id.share_btn_save_img)
        val code = shadowOf(activity).lastRequestedPermission.requestCode
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Granted: the toast names a gallery file with a fourteen-digit stamp.
        activity.onRequestPermissionsResult(code, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("图片已保存至/sdcard/Pictures/WELLAVIA_\\d{14}\\.jpg")))

        // Denied: the dialog's positive button opens this app's settings page.
        activity.onRequestPermissionsResult(code, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
