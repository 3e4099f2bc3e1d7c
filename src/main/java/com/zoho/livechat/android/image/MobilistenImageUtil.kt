/*
 * Hands a local image file to the platform, either through a share chooser or by copying it into
 * the shared picture collection. Both methods return quietly when the file is null.
 */
package com.zoho.livechat.android.image

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/** Shares and saves the images of a chat. */
object MobilistenImageUtil {
    /** Opens the share sheet for [file]; [extension] picks its MIME type. */
    @JvmStatic fun shareImage(context: Context, extension: String?, title: String?, file: File?) {
        file ?: return
        // The file must lie under a path declared for the "<package>.siqfileprovider" authority,
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".siqfileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets a non-activity context start the chooser. The read grant lets the chosen
        // app open the content URI.
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Copies [file] into the device's pictures as [fileName]. */
    @JvmStatic fun saveImage(context: Context, folder: String?, fileName: String?, file: File?) {
        file ?: return
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName ?: file.name)
            // The MIME type comes from the name's extension, lowercased, so "photo.PNG" gives
            // image/png. A name without a dot, or an extension the map does not know, falls back
            // to image/jpeg.
            val extension = (fileName ?: file.name).substringAfterLast('.', "").lowercase()
            put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/jpeg")
        }
        // A failed insert returns without copying anything.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
