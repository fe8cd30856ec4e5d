/*
 * Shows an image whose file path arrives in the "imgdata" extra, scales it to the scroll view's
 * width, and lets the user share or save a snapshot of the image container. Sharing and saving
 * both go through capture(), which renders the imgRl view into a new bitmap. Sharing writes it as
 * a JPEG and passes the path to ShareUtils, while saving hands the bitmap to ImageUtil. Saving
 * first goes through the storage-permission extensions, and the permission result is forwarded to
 * them, which then call saveImg or an onStorage* handler. The views img, sv and rl are only
 * assigned when a path was supplied; otherwise rl stays uninitialized, and capture() returns null
 * through its catch.
 */
package com.wellavia.lsly.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.githang.statusbar.StatusBarCompat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.wellavia.lsly.R
import com.wellavia.lsly.utils.ImageUtil
import com.wellavia.lsly.utils.ShareUtils
import com.wellavia.lsly.utils.SystemUtil
import com.wellavia.lsly.utils.Utils
import java.io.FileOutputStream
import org.jetbrains.anko.alert

class ShareActivity: AppCompatActivity() {

    lateinit var close : View
    lateinit var wechat : View
    lateinit var wechatMoment : View
    lateinit var infoRl : RelativeLayout

    lateinit var img: ImageView
    lateinit var sv: ScrollView
    lateinit var rl: View

    /**
     * Makes the sizing in the pre-draw listener run once, since the listener stays registered and
     * fires before every frame.
     */
    var hasCalWidth: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, so these steps run ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()

        val color = resources.getColor(R.color.colorAccent)
        StatusBarCompat.setStatusBarColor(this, color, true)
        StatusBarCompat.setTranslucent(window, false)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bottom_scroll)

        // With no extras or no "imgdata" key, imgDataPath stays null and none of the image views
        // are looked up.
        val bundle = intent.extras
        var imgDataPath : String? = null
        if(bundle != null){
            imgDataPath = bundle.getString("imgdata")
        }

        close = findViewById(R.id.share_btn_close)
        close.setOnClickListener {
            finish()
        }

        wechat = findViewById(R.id.share_btn_wechat)
        wechat.setOnClickListener {
            shareToWechat(SendMessageToWX.Req.WXSceneSession)
        }

        wechatMoment = findViewById(R.id.share_btn_wechat_moment)
        wechatMoment.setOnClickListener {
            shareToWechat(SendMessageToWX.Req.WXSceneTimeline)
        }

        // Goes straight to the system permission request; the outcome comes back through
        // onRequestPermissionsResult below.
        findViewById<LinearLayout>(R.id.share_btn_save_img).setOnClickListener {
            proceedSaveImgPermissionRequest()
        }


        if(imgDataPath != null){
            // decodeFile yields null for a missing or undecodable file, in which case the image is
            // not set and no sizing listener is added.
            val bitmap = BitmapFactory.decodeFile(imgDataPath)
            img = findViewById(R.id.img)
            sv = findViewById(R.id.sv)
            rl = findViewById(R.id.imgRl)

            if(bitmap != null){
                img.setImageBitmap(bitmap)

                // Fit the image to the scroll view width once its size is known
                sv.viewTreeObserver.addOnPreDrawListener {
                    // layoutParams.width is positive only for a fixed width (MATCH_PARENT is -1,
                    // WRAP_CONTENT is -2), so with those values the block is skipped.
                    if(!hasCalWidth && sv.layoutParams.width > 0){

                        val margin = Utils.dp2px(this, 32f).toInt()
                        val lp = img.layoutParams
                        // Keeps the aspect ratio: with sv 1080 px wide and a 96 px margin, width
                        // is 984, and a 500x1000 bitmap gets height 1000 * (984 / 500) = 1968.
                        lp.width = sv.layoutParams.width - margin
                        lp.height = (bitmap.height * (lp.width.toFloat() / bitmap.width)).toInt()
                        img.layoutParams = lp

                        hasCalWidth = true
                    }

                    // Returning true lets the pending draw go ahead.
                    true
                }
            }
        }

    }


    fun shareToWechat(scene: Int){
        try{
            val bitmap: Bitmap? = capture()
            if(bitmap != null) {
                // Every share overwrites the same file; if getExternalFilesDir returns null the
                // path starts with "null", and FileOutputStream throws into the catch below.
                val path: String = getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath + "/jietu.jpg"
                val fos = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                // Compression has finished by now and the bitmap is not used again, so it is
                // recycled before the file is handed on.
                bitmap.recycle()
                fos.close()


                ShareUtils.toWechat(this, path, scene)

            }else{
                Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show()
            }
        }catch (e: Exception){
            Log.e("", e.localizedMessage)
        }

    }

    /**
     * Draws rl at its measured size; if rl is unassigned or measured as 0x0, createBitmap throws
     * and null is returned.
     */
    fun capture() : Bitmap?{

        try{
            val bitmap = Bitmap.createBitmap(rl.measuredWidth, rl.measuredHeight,
                Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            rl.draw(canvas)
            canvas.save()

            return bitmap
        }catch (e: Exception){
            Log.e("", e.localizedMessage)
            return null
        }
    }

    fun saveImg(){
        val bitmap: Bitmap? = capture()
        if(bitmap != null){
            // The file name comes from the current time, so each save gets a new name unless two
            // land in the same formatted time.
            val filename = SystemUtil.formatTime(System.currentTimeMillis()) + ".jpg"
            val path =  ImageUtil.saveBitMap(this, bitmap, filename)
            if(path != null){
                runOnUiThread {
                    Toast.makeText(this, "图片已保存至/sdcard/Pictures/WELLAVIA_${filename}", Toast.LENGTH_LONG).show()
                }
                return
            }
        }

        Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
    }

    /**
     * Reached when storage permission is denied and no rationale is due; offers a shortcut to the
     * app's permission settings.
     */
    fun onStorageNeverAskAgain(){
        tipNoStoragePermission()
    }
    private fun tipNoStoragePermission(){
        runOnUiThread {
            alert("您未开启存储权限,将无法保存图片！如果需要保存图片功能请点击下方 '去开启' 按钮！", "提示") {

                positiveButton("去开启"){
                    SystemUtil.goToPermissionSetting(this@ShareActivity)
                }

                negativeButton(android.R.string.cancel) { }

            }.show()
        }
    }



    /**
     * Reached on a denial that may still be asked again, and through the request object's cancel;
     * does nothing.
     */
    fun onStoragePermissionDenied(){
    }

    /**
     * The positive button asks for the permission again; the negative one just closes the dialog.
     */
    fun onStorageShowRationale(){

        alert("保存截图需要存储卡读写权限，如果拒绝则无法使用保存图片功能！", "提示") {

            positiveButton("再次申请") {
                proceedSaveImgPermissionRequest()
            }

            negativeButton("暂不开启") {

            }

        }.show()

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Calls the two-argument extension with the same name, which routes the result for
        // REQUEST_SAVEIMG.
        onRequestPermissionsResult(requestCode, grantResults)
    }

}
