/*
 * Saves, loads, deletes and inspects images for the app, switching between MediaStore inserts on
 * Android 10 and later and direct file writes under a pictures folder on older releases. The
 * public save methods saveBitMap and saveImageFile build a MediaStore row under Pictures with the
 * IMAGE_NAME_PRE prefix, or else hand off to saveBitmap or saveFile. Those two first ensure the
 * target folder through fileIsExist. Reading helpers decode a Uri with downsampling, pull GPS and
 * orientation values from EXIF, and read byte ranges from a file, while other helpers capture the
 * window or a projected display and layer one bitmap over another. The object holds only
 * constants, so its methods can be called in any order.
 */
package com.wellavia.lsly.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ExifInterface
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

object ImageUtil {

    const val TAG = "ImageUtil"
    /**
     * The leading slash lets this append directly to DIRECTORY_PICTURES, giving
     * "Pictures/WellaVia/LSBZ".
     */
    const val IMAGE_PATH_PUBLIC = "/WellaVia/LSBZ"
    const val IMAGE_NAME_PRE = "WELLAVIA_"

    /**
     * Chooses the deletion path by scheme: file Uris are removed directly from disk, and any other
     * scheme goes through the ContentResolver, counting as success only if at least one row was
     * deleted. Any exception is logged and reported as false, so callers cannot tell a missing
     * item from a failure.
     */
    fun deletePictures(context: Context, uri: Uri): Boolean {
        return try {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                File(uri.path).delete()
            } else {
                context.contentResolver.delete(uri, null, null) > 0
            }
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage)
            false
        }
    }

    /**
     * Returns latitude and longitude from SystemUtil.convertLatLngStrToDouble applied to the raw
     * EXIF GPS strings. On Android 10 and later the result is null only when the descriptor cannot
     * be opened; on older releases it is never null.
     */
    fun getLatLngFromImg(context: Context, uri: Uri): Pair<Double, Double>? {
        val exif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ExifInterface parses the data in its constructor, so it is built inside use while
            // the descriptor is still open, and the descriptor closes right after.
            context.contentResolver.openFileDescriptor(uri, "r")?.use {
                ExifInterface(it.fileDescriptor)
            }
        } else {
            // Treats the Uri's path as a filesystem path; uri.path!! throws if the Uri has no
            // path.
            ExifInterface(uri.path!!)
        }
        if (exif != null) {
            val latVal = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
            val latitude = SystemUtil.convertLatLngStrToDouble(latVal)
            val lonVal = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
            val longitude = SystemUtil.convertLatLngStrToDouble(lonVal)
            return Pair(latitude, longitude)
        }
        return null
    }

    /**
     * Writes a bitmap as a full-quality JPEG and returns where it landed: a MediaStore content Uri
     * on Android 10 and later, or a file Uri from the legacy saveBitmap otherwise. Null means the
     * insert, the stream open or the write failed.
     */
    fun saveBitMap(
        context: Context,
        targetFile: Bitmap,
        fileName: String
    ): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                // The public name always carries IMAGE_NAME_PRE; a fileName of "a.jpg" becomes
                // "WELLAVIA_a.jpg".
                put(MediaStore.Images.Media.DISPLAY_NAME, "$IMAGE_NAME_PRE$fileName")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}$IMAGE_PATH_PUBLIC"
                )
                put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis())
            }
            // insert returns null if the provider refuses the row; uri?.let then yields no stream
            // and the method falls through to null.
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            try {
                val fos = uri?.let { context.contentResolver.openOutputStream(it) }
                fos?.apply {
                    targetFile.compress(Bitmap.CompressFormat.JPEG, 100, this)
                    flush()
                    close()
                    // This non-local return leaves the whole method with the content Uri from
                    // inside apply; reaching the null below means no stream was opened or an
                    // IOException was caught.
                    return uri
                }
            } catch (e: IOException) {
                Log.e(TAG, e.localizedMessage)
            }
            null
        } else {
            // Before Android 10 this delegates to the four-argument saveBitmap in
            // SystemUtil.getPicturesPath(), which creates the folder if it is missing.
            saveBitmap(SystemUtil.getPicturesPath(), "$IMAGE_NAME_PRE$fileName", targetFile, context)
        }
    }

    /**
     * Copies an existing image file's bytes unchanged into public storage. It uses the same
     * MediaStore fields as saveBitMap on Android 10 and later, and saveFile on older releases. The
     * entry is labeled image/jpeg whatever the file's actual format.
     */
    fun saveImageFile(
        context: Context,
        targetFile: File,
        fileName: String
    ): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "$IMAGE_NAME_PRE$fileName")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}$IMAGE_PATH_PUBLIC"
                )
                put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis())
            }
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            var fos: OutputStream? = null
            var file: FileInputStream? = null
            var inPut: BufferedInputStream? = null
            try {
                fos = uri?.let { context.contentResolver.openOutputStream(it) }
                if (fos != null) {
                    file = targetFile.inputStream()
                    inPut = BufferedInputStream(file)
                    val buffer = ByteArray(1024)
                    // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                    // loop. A 2500-byte file takes three writes of 1024, 1024 and 452 bytes.
                    var size = inPut.read(buffer)
                    while (size > 0) {
                        fos.write(buffer, 0, size)
                        size = inPut.read(buffer)
                    }
                    fos.flush()
                    fos.close()
                    // This uri is the try expression's value and becomes the return value; the
                    // finally block closes the streams without changing it.
                    uri
                } else {
                    null
                }
            } catch (e: IOException) {
                Log.e(TAG, e.localizedMessage)
                null
            } finally {
                fos?.close()
                file?.close()
                inPut?.close()
            }
        } else {
            saveFile(SystemUtil.getPicturesPath(), "$IMAGE_NAME_PRE$fileName", targetFile, context)
        }
    }

    // 通过MediaProjection将屏幕投射到ImageReader
    fun parseData(data: Intent?,ctx: Context,targetWidth: Int, targetHeight: Int) {
        // Does nothing below Lollipop, where MediaProjection is unavailable. The Intent is taken
        // as a result granted with RESULT_OK. If data is null, no projection or virtual display is
        // created and the delayed task only polls an empty reader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val mediaProjectionManager = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                    as MediaProjectionManager
            val mediaProjection = data?.let {
                mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, it)
            }
            // The reader holds at most one RGB_565 image at the target size, matching the virtual
            // display dimensions below.
            val imageReader =
                ImageReader.newInstance(targetWidth, targetHeight, PixelFormat.RGB_565, 1)
            val density = Resources.getSystem().displayMetrics.densityDpi
            val flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
            val virtualDisplay: VirtualDisplay? = mediaProjection?.createVirtualDisplay(
                "screen-mirror",
                targetWidth, targetHeight, density, flags, imageReader.surface,
                null, null
            )

            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread. After 300 ms the latest frame, if any, is closed
            // without being read and the virtual display is released.
            Handler().postDelayed({
                imageReader.acquireLatestImage()?.close()
                virtualDisplay?.release()
            }, 300)
        }
    }

    /**
     * Output size always comes from bottomBitmap. The bottom is drawn first and the top second
     * into the same rectangle, so the top covers the bottom wherever its pixels are opaque and
     * lets it show through where they are transparent.
     */
    fun mergeBitmap(topBitmap: Bitmap, bottomBitmap: Bitmap): Bitmap {
        val w = bottomBitmap.width
        val h = bottomBitmap.height
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val srcRect = Rect(0, 0, w, h)
        val dstRect = Rect(0, 0, w, h)
        canvas.drawBitmap(bottomBitmap, dstRect, dstRect, null)
        canvas.drawBitmap(topBitmap, srcRect, srcRect, null)
        return result
    }

    /**
     * Save image to album
     * @param targetPath 要保存到的目标文件夹
     * @param name 保存的文件名
     * @param file 需要保存的图片文件
     */
    fun saveFile(targetPath: String, name: String?, file: File, mContext: Context): Uri? {
        //检查文件夹是否存在
        Log.d("Save Bitmap", "Ready to save picture")
        //判断指定文件夹的路径是否存在
        Log.d("Save Bitmap", "Save Path=$targetPath")
        // fileIsExist creates the folder when it is missing, so null here means the folder neither
        // existed nor could be created.
        if (!fileIsExist(targetPath)) {
            Log.d("Save Bitmap", "TargetPath isn't exist")
            return null
        }
        //如果指定文件夹创建成功，那么我们则需要进行保存图片操作
        val fileName = File(targetPath, name)


        var outputStream: FileOutputStream? = null
        var fileInputStream: FileInputStream? = null
        var inBuff: BufferedInputStream? = null

        try {
            // FileOutputStream creates or truncates the destination, so an existing file with the
            // same name is overwritten.
            outputStream = FileOutputStream(fileName)
            fileInputStream = FileInputStream(file)
            inBuff = BufferedInputStream(fileInputStream)
            //保存图片
            val buffer = ByteArray(1024)
            var len = inBuff.read(buffer)
            while (len > 0) {
                outputStream.write(buffer, 0, len)
                len = inBuff.read(buffer)
            }
            outputStream.flush()

            fileName.setLastModified(System.currentTimeMillis())
            Log.d("Save Bitmap", "The picture is save to your phone!")

            // Returning inside try still runs finally, which closes all three streams; an
            // IOException instead leaves the method at the null below.
            return Uri.fromFile(fileName)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            fileInputStream?.close()
            outputStream?.close()
            inBuff?.close()
        }
        return null
    }

    /**
     * Save image to album
     * @param targetPath 要保存到的目标文件夹
     * @param name 保存的文件名
     * @param bm 需要保存的bitmap对象
     */
    fun saveBitmap(targetPath: String, name: String?, bm: Bitmap, mContext: Context): Uri? {
        //检查文件夹是否存在
        Log.d("Save Bitmap", "Ready to save picture")
        //判断指定文件夹的路径是否存在
        Log.d("Save Bitmap", "Save Path=$targetPath")
        if (!fileIsExist(targetPath)) {
            Log.d("Save Bitmap", "TargetPath isn't exist")
            return null;
        }
        //如果指定文件夹创建成功，那么我们则需要进行保存图片操作
        val fileName = File(targetPath, name)
        try {
            // Unlike the overload without a Context, no file is created beforehand;
            // FileOutputStream creates it.
            val out = FileOutputStream(fileName)
            //保存图片
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out)

            out.flush()
            out.close()
            fileName.setLastModified(System.currentTimeMillis())
            Log.d("Save Bitmap", "The picture is save to your phone!")
        } catch (e: IOException) {
            e.printStackTrace()
            return null;
        }
        // Returns a file Uri, whereas the overload without a Context returns the absolute path
        // string.
        return Uri.fromFile(fileName)
    }

    /**
     * Save image to local
     * @param targetPath 要保存到的目标文件夹
     * @param name 保存的文件名
     * @param bm 需要保存的bitmap对象
     */
    fun saveBitmap(targetPath: String, name: String?, bm: Bitmap): String? {
        //检查文件夹是否存在
        Log.d("Save Bitmap", "Ready to save picture")
        //判断指定文件夹的路径是否存在
        Log.d("Save Bitmap", "Save Path=$targetPath")
        if (!fileIsExist(targetPath)) {
            Log.d("Save Bitmap", "TargetPath isn't exist")
            return null
        }
        //如果指定文件夹创建成功，那么我们则需要进行保存图片操作
        val fileName = File(targetPath, name)
        // createNewFile runs outside the try, so an IOException from it propagates to the caller
        // instead of producing null.
        if (!fileName.exists()) {
            fileName.createNewFile()
        }
        try {
            val out = FileOutputStream(fileName)
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            fileName.setLastModified(System.currentTimeMillis())
            Log.d("Save Bitmap", "The picture is save to your phone!")
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return fileName.absolutePath
    }

    /**
     * 判断文件夹是否存在，不存在则创建文件夹
     */
    fun fileIsExist(fileName: String?): Boolean {
        // Returns true when anything exists at the path, even a regular file. Otherwise it returns
        // the result of mkdirs, which also creates any missing parent folders.
        val sd = File(fileName)
        var bFlag = false
        if (sd.exists()) {
            bFlag = true
        } else {
            //创建文件夹
            bFlag = sd.mkdirs()
        }
        return bFlag
    }

    /**
     * Captures the activity's window from the decor view's drawing cache and crops off the area
     * above the visible display frame.
     */
    fun getViewBitmap(activity: Activity, mCompassContainer: ViewGroup): Bitmap {
        //通过activity获取bitmap
        val decorView = activity.window.decorView	//获取视图
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()	//创建cache
        val bitmap = decorView.drawingCache	    //获取cache

        //获取dispaly得到长宽
        val outRect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(outRect)
        val dm = activity.resources.displayMetrics
        // Everything above the top of the visible frame is removed: on a 1080x2340 display with
        // top 63, the result is 1080x2277 starting at row 63.
        val notificationBarHeight = outRect.top

        //裁剪bitmap
        val bitmapScreenShot = Bitmap.createBitmap(bitmap, 0, notificationBarHeight, dm.widthPixels, dm.heightPixels - notificationBarHeight)
        decorView.destroyDrawingCache()		//释放cache
        return bitmapScreenShot;
    }

    /**
     * Reads len1 bytes starting at offset, where len1 == -1 means the file's full length. Because
     * the range must fit inside the file, -1 succeeds only with offset 0. For a 100-byte file,
     * offset 20 with -1 gives len 100, and 120 > 100 returns null; offset 20 with len 50 returns
     * bytes 20 to 69.
     */
    fun readFromFile(fileName: String?, offset: Int, len1 :Int) :ByteArray? {
        if (fileName == null) {
            return null
        }
        val destFile = File(fileName)
        if (!destFile.exists()) {
            Log.i(TAG, "readFromFile: file not found")
            return null
        }

        val len = if (len1 == -1) {
            destFile.length().toInt()
        } else len1

        Log.d(TAG, "readFromFile : offset = $offset len = $len offset + len = ${offset + len}")
        if (offset < 0) {
            Log.e(TAG, "readFromFile invalid offset:$offset")
            return null
        }
        if (len <= 0) {
            Log.e(TAG, "readFromFile invalid len:$len")
            return null
        }
        // Lengths pass through toInt(), so these checks assume files smaller than 2 GiB.
        if (offset + len > destFile.length().toInt()) {
            Log.e(TAG, "readFromFile invalid file len:" + destFile.length())
            return null
        }
        var b: ByteArray? = null
        try {
            val randomFile = RandomAccessFile(fileName, "r")
            b = ByteArray(len)
            randomFile.seek(offset.toLong())
            // readFully either fills all len bytes or throws, and any exception turns the result
            // into null.
            randomFile.readFully(b)
            randomFile.close()
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "readFromFile : errMsg = ${e.message}")
            e.printStackTrace()
            b = null
        }
        return b
    }

    /**
     * Decodes an image from a Uri, downsampling tall images toward a height of about 1080 pixels.
     * It decodes twice, first bounds only and then pixels, reopening the stream in between because
     * the first decode consumed it.
     */
    fun getBitmapFromUri(mCtx: Context, uri: Uri): Bitmap? {
        var stream: InputStream? = null
        return try {
            stream = mCtx.contentResolver.openInputStream(uri)
            // 计算缩放比
            val options = BitmapFactory.Options()
            // 不读取像素数组到内存中，仅读取图片的大小
            options.inJustDecodeBounds = true
            options.inDither = true
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            BitmapFactory.decodeStream(stream, null, options)
            // 图片实际宽高
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight
            // outWidth and outHeight stay -1 when the bounds decode cannot read an image, so null
            // is returned without a second decode.
            if (imageHeight == -1 || imageWidth == -1) {
                return null
            }
            // 根据实际高度计算缩放比
            var be = (imageHeight / 1080f).toInt()
            if (be <= 0) be = 1
            // 这次使用新的Options，inJustDecodeBounds 为 false，图片是要读取出来的。
            val options1 = BitmapFactory.Options()
            options1.inSampleSize = be
            options1.inDither = true
            options1.inPreferredConfig = Bitmap.Config.ARGB_8888
            stream?.close()
            stream = mCtx.contentResolver.openInputStream(uri)
            BitmapFactory.decodeStream(stream, null, options1)
        } catch (e: Exception) {
            Log.e(TAG, "获取图片失败 $uri -> ${e.message}")
            null
        } finally {
            stream?.close()
        }
    }

    /**
     * Maps the EXIF orientation tag of the file at path to 90, 180 or 270 degrees. Any other
     * orientation, including flipped ones or a missing tag, gives 0, and a failure to read the
     * file is logged and also gives 0.
     */
    fun readPictureDegree(path: String): Int {
        var degree = 0
        try {
            val exifInterface = ExifInterface(path)
            val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: Exception) {
            Log.i(TAG, e.localizedMessage)
        }
        return degree
    }
}
