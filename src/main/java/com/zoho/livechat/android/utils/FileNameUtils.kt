package com.zoho.livechat.android.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Names of the files the library keeps on disk.
 */
object FileNameUtils {
    /**
     * A file of that name in the library's folder of the app's files (the folder for no name).
     */
    @JvmStatic
    fun getFileFromDisk(fileName: String?): File =
        File(MobilistenInitProvider.getApplication()!!.filesDir, "mobilisten").apply { mkdirs() }.let { File(it, fileName.orEmpty()) }

    /**
     * A unique local name made from the original name and a number (a message id or a time),
     * keeping the extension so the file still opens by type: ("report.pdf", 42) gives
     * "report_42.pdf"; a null name gives "42".
     */
    @JvmStatic
    fun getFileName(name: String?, number: Long): String {
        if (name.isNullOrEmpty()) {
            return number.toString()
        }
        val dot = name.lastIndexOf('.')
        return if (dot > 0) {
            name.substring(0, dot) + "_" + number + name.substring(dot)
        } else {
            name + "_" + number
        }
    }

    /**
     * The display name its provider gives a content Uri, or the last path segment of any other.
     */
    @JvmStatic
    fun getFileNameFromUri(uri: Uri?): String? {
        uri ?: return null
        MobilistenInitProvider.getApplication()?.contentResolver
            ?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0)?.let { return it } }
        return uri.lastPathSegment
    }

    /**
     * Copies the stream into a file of that name in the app's cache; null when the copy fails.
     */
    @JvmStatic
    fun writeFileToCacheDirectory(stream: InputStream, fileName: String): File? = try {
        val file = File(MobilistenInitProvider.getApplication()!!.cacheDir, fileName)
        stream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        file
    } catch (e: Exception) {
        LiveChatUtil.log(e)
        null
    }

    /**
     * An image wider or taller than 1600 px is saved again, scaled down to fit, as a JPEG of that
     * name in the cache; a smaller one is returned as it is.
     */
    @JvmStatic
    fun checkImageDimension(imageFile: File?, fileName: String): File? {
        imageFile ?: return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.absolutePath, options)
        val largest = maxOf(options.outWidth, options.outHeight)
        if (largest <= 1600) return imageFile
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath) ?: return imageFile
        val scale = 1600f / largest
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        val file = File(MobilistenInitProvider.getApplication()!!.cacheDir, fileName)
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        return file
    }

    @JvmStatic
    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension = Message.Attachment.Dimension(width, height)
}
