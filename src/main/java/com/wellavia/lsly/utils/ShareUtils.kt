/*
 * Builds and sends WeChat share requests for a web page, a local image and a mini program. Each
 * request carries a 150×150 PNG thumbnail and a transaction tag made from a type prefix plus the
 * current time. Every share path fills a WXMediaMessage, wraps it in a SendMessageToWX.Req and
 * hands it to a newly created IWXAPI. The image path first turns the file into a FileProvider
 * content URI that the WeChat package may read. Failures show a Toast on the main thread, and a
 * separate helper shrinks a bitmap by binary-searching JPEG quality toward a byte limit.
 */
package com.wellavia.lsly.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.wellavia.lsly.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareUtils {

    companion object {
        /**
         * For example, type "img" yields "img" followed by the millisecond count, while a null
         * type yields the count alone.
         */
        private fun buildTransaction(type: String?): String {
            return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
        }

        fun toWechatWebPage(mCtx: Context, linkText: String, title: String, desc: String, scene: Int) {
            // The work runs in GlobalScope, so the call returns at once and the coroutine is tied
            // to no lifecycle; building and sending happen on a default background thread.
            GlobalScope.launch {

                val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                    // The thumbnail is always the launcher icon; if decodeResource yields null,
                    // the Toast branch runs instead of a send.
                    BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher)
                }

                if (bitmap != null) {
                    val webpageObject = WXWebpageObject()
                    webpageObject.webpageUrl = linkText
                    val msg = WXMediaMessage(webpageObject)
                    msg.title = title
                    msg.description = desc
                    // The thumbnail is forced to 150×150 whatever the source aspect ratio, so a
                    // non-square icon is stretched.
                    val thumbBmp: Bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
                    bitmap.recycle()
                    msg.thumbData = thumbBmp.toByteArray()
                    val req = SendMessageToWX.Req()
                    req.transaction = buildTransaction("webpage")
                    req.message = msg
                    req.scene = scene
                    val mIWXAPI = WXAPIFactory.createWXAPI(mCtx, "YOUR_WECHAT_APP_ID", false)
                    mIWXAPI.sendReq(req)
                } else {
                    withContext(Dispatchers.Main) {
                        /** 在主线程中显示Toast */
                        Toast.makeText(mCtx, "分享失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        fun toWechat(mCtx: Context, imgPath: String, scene: Int) {
            // Decoding and the URI lookup run synchronously on the caller's thread, unlike
            // toWechatWebPage.
            val bitmap: Bitmap? = BitmapFactory.decodeFile(imgPath)
            val uri: String? = getFileUri(mCtx, File(imgPath))
            // A missing or undecodable file yields no URI or no bitmap, so the request is never built
            // or sent.
            if (uri.isNullOrEmpty() || bitmap == null) {
                // Only the Toast goes through a coroutine, so the method returns before the
                // message shows.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        /** 在主线程中显示Toast */
                        Toast.makeText(mCtx, "分享失败", Toast.LENGTH_LONG).show()
                    }
                }
                return
            }
            val localImage: WXImageObject = WXImageObject()
            // imagePath receives the content URI string rather than the filesystem path, so WeChat
            // reads the image through the permission granted in getFileUri.
            localImage.imagePath = uri

            val mediaMsg: WXMediaMessage = WXMediaMessage()
            mediaMsg.mediaObject = localImage
            val thumbBmp: Bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
            mediaMsg.thumbData = thumbBmp.toByteArray()
            bitmap.recycle()

            val req: SendMessageToWX.Req = SendMessageToWX.Req()
            req.transaction = buildTransaction("img")
            req.message = mediaMsg
            req.scene = scene

            val mIWXAPI = WXAPIFactory.createWXAPI(mCtx, "YOUR_WECHAT_APP_ID", false)
            mIWXAPI.sendReq(req)
        }

        fun Bitmap.toByteArray(): ByteArray {
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect and the thumbnail keeps
            // every pixel.
            compress(Bitmap.CompressFormat.PNG, 100, baos)
            return baos.toByteArray()
        }

        fun getFileUri(context: Context, file: File?): String? {
            if (file != null && file.exists()) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException.
                val contentUri: Uri = FileProvider.getUriForFile(context, "com.wellavia.lsly.provider", file)
                // Read access is granted on this one URI to the WeChat package so it can open the
                // file; a null or missing file skips this and returns null.
                context.grantUriPermission("com.tencent.mm", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                return contentUri.toString()
            } else {
                return null
            }
        }

        /**
         * 按质量压缩
         *
         * @param src 源图片
         * @param maxByteSize 允许最大值字节数
         * @param recycle 是否回收
         * @return 质量压缩到允许范围内的 bitmap
         */
        fun compressByQuality(src: Bitmap, maxByteSize: Long, recycle: Boolean): Bitmap {
            val baos = ByteArrayOutputStream()
            // The first probe uses full quality, and if even that fits the limit, no compression
            // is needed.
            src.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            // src itself is returned here, so it must not be recycled
            if (baos.size() <= maxByteSize) {
                return src
            }
            baos.reset()
            // Quality 0 gives the smallest output, so if that is still at or above the limit,
            // searching cannot help and src is returned unchanged.
            src.compress(Bitmap.CompressFormat.JPEG, 0, baos)
            if (baos.size() >= maxByteSize) {
                return src
            }
            var max = 100
            var i = 0
            var j: Int = 0
            // Binary search over quality in i..max: with i=0 and max=100 it probes 50; output that
            // is too large sets max to 49, otherwise i becomes 51, and an exact size match stops
            // early.
            while (i < max) {
                // Infix ushr binds more loosely than +, so this is (i + max) shifted right by one,
                // the midpoint.
                j = i + max ushr 1
                baos.reset()
                src.compress(Bitmap.CompressFormat.JPEG, j, baos)
                val size: Long = baos.size().toLong()
                if (size == maxByteSize) {
                    break
                }
                if (size > maxByteSize) {
                    max = j - 1
                } else {
                    i = j + 1
                }
            }
            // When the last probe overshot, baos still holds output that is too large, so it is
            // rewritten at quality i.
            if (max == j - 1) {
                baos.reset()
                src.compress(Bitmap.CompressFormat.JPEG, i, baos)
            }
            // If decoding yields null the result falls back to src, and src is recycled only when
            // a distinct bitmap was produced, so the returned bitmap is never a recycled one.
            val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()), null, null) ?: src
            if (recycle && !src.isRecycled && bitmap !== src) {
                src.recycle()
            }
            return bitmap
        }

        /**
         * 分享微信小程序
         * @param mCtx Context
         * @param path String 前端页面地址
         * @param miniProgramId String 小程序ID
         * @param webpageUrl String 不支持小程序时跳转
         * @param title String 分享标题
         * @param desc String 分享描述
         * @param thumbBase64Str String 缩略图base64
         * @param type Int 小程序版本 WXMiniProgramObject.MINIPROGRAM_TYPE_PRODUCTION 正式版
         */
        fun shareToWxMiniProgram(mCtx: Context, path: String, miniProgramId: String, webpageUrl: String, title: String, desc: String, thumbBase64Str: String, type: Int) {
            val miniProgramObj = WXMiniProgramObject().apply {
                this.webpageUrl = webpageUrl
                this.miniprogramType = type
                this.userName = miniProgramId
                this.path = path
                this.withShareTicket = true
            }

            val msg = WXMediaMessage(miniProgramObj).apply {
                this.title = title
                this.description = desc
            }

            val bmp: Bitmap = try {
                // The !! turns a null decode into an exception, so both bad Base64 and a null
                // result fall back to the launcher icon.
                Utils.base64ToBitmap(thumbBase64Str)!!
            } catch (e: Exception) {
                BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher)
            }
            val thumbBmp: Bitmap = Bitmap.createScaledBitmap(bmp, 150, 150, true)
            msg.thumbData = thumbBmp.toByteArray()
            bmp.recycle()

            val req = SendMessageToWX.Req().apply {
                this.transaction = buildTransaction("miniProgram")
                this.message = msg
                // The scene is fixed to a chat session because this method takes no scene
                // parameter, unlike the other two share methods.
                this.scene = SendMessageToWX.Req.WXSceneSession
            }

            // Everything here runs on the caller's thread, including Base64 decoding and PNG
            // encoding.
            WXAPIFactory.createWXAPI(mCtx, "YOUR_WECHAT_APP_ID", false).sendReq(req)
        }
    }
}
