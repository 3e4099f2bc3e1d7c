package com.zoho.livechat.android.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** Files of the chat: the attachment cache and image sizes. */
object ImageUtils {
    /** The folder where sent and received attachments are kept. */
    object fileCache {
        @JvmStatic val cacheDir: File
            get() = File(MobilistenInitProvider.application()!!.filesDir, "Mobilisten").apply { mkdirs() }
    }

    /** [name] with the message time before its extension, so two files of one name never clash. */
    @JvmStatic fun getFileName(name: String?, time: Long): String {
        val fileName = name ?: "file"
        val dot = fileName.lastIndexOf('.')
        return if (dot > 0) "${fileName.substring(0, dot)}_$time${fileName.substring(dot)}" else "${fileName}_$time"
    }

    @JvmStatic fun getFileNameFromUri(uri: Uri?): String = uri?.lastPathSegment?.substringAfterLast('/') ?: ""

    @JvmStatic fun getFileFromDisk(name: String?): File = File(fileCache.cacheDir, name ?: "")

    @JvmStatic fun writeImageToFile(stream: InputStream, name: String): File {
        val file = File(fileCache.cacheDir, name)
        stream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        return file
    }

    /** Copies [source] into the cache as [name]. */
    @JvmStatic fun putImageInSdcard(source: File, name: String): File {
        val file = File(fileCache.cacheDir, name)
        if (source.absolutePath != file.absolutePath) source.copyTo(file, overwrite = true)
        return file
    }

    /** Scales an image wider or taller than 1920 px down into the cache as [name]; others are copied. */
    @JvmStatic fun checkImageDimension(file: File?, name: String): File? {
        file ?: return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val largest = maxOf(options.outWidth, options.outHeight)
        if (largest <= 1920) return putImageInSdcard(file, name)
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return putImageInSdcard(file, name)
        val scale = 1920f / largest
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        val target = File(fileCache.cacheDir, name)
        FileOutputStream(target).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return target
    }

    @JvmStatic fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension = Message.Attachment.Dimension(width, height)
}
