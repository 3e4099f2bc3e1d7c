/*
 * Turns a picked file, or a stream written out to a file, into an outgoing attachment message on
 * the active chat. If no file is passed, the stream is saved under a name built from fileName and
 * the message time, and the function returns early if there is still no file. It then reads image
 * bounds or media duration and builds the Attachment and Extras. These go to
 * chatViewModel.sendMessage only when chid, visitorid and rchatid are all set, and files of 50 MB
 * or more first run validateAndSendMessage on the Main dispatcher.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.UploadFileType
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

internal suspend fun ChatFragment.shareFileInternal(file: File?, messageTime: Long?, stream: InputStream?, fileName: String?, fileSize: Long, mimeType: String?, isVoiceNote: Boolean = false) {
    var file: File? = file
    // Falls back to server time when no time is passed; this value also goes into the generated
    // file name.
    var messageTime: Long = if (messageTime.isNotNull()) messageTime!! else LDChatConfig.getServerTime()
    if (file == null && stream != null) {
        file = ImageUtils.writeImageToFile(stream, ImageUtils.getFileName(fileName, messageTime))
    }
    if (file == null) {
        return
    }
    var dimension: Message.Attachment.Dimension? = null
    var durationInMillis: Long = -1
    var displaySize: String? = null
    // Image bounds are only read for files up to 50 MB
    if (fileSize <= 50000000L) {
        if (mimeType?.contains("image") == true) {
            val bmpFactoryOptions = BitmapFactory.Options()
            // With bounds-only decoding, decodeFile fills outWidth and outHeight without
            // allocating pixel memory.
            bmpFactoryOptions.inJustDecodeBounds = true
            bmpFactoryOptions.inInputShareable = false
            bmpFactoryOptions.inPurgeable = true
            bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ALPHA_8
            bmpFactoryOptions.inDither = true
            BitmapFactory.decodeFile(file!!.absolutePath, bmpFactoryOptions)
            dimension = ImageUtils.getDimensions(bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight)
        }
    }
    if (mimeType?.contains("video") == true || mimeType?.contains("audio") == true) {
        if (context.isNotNull()) {
            val metadataRetriever = MediaMetadataRetriever()
            metadataRetriever.setDataSource(context, Uri.fromFile(file))
            // A missing or non-numeric duration stays -1, which skips the display string below.
            durationInMillis = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1
            metadataRetriever.release()
            if (durationInMillis != -1L) {
                // Example: 125000 ms gives 125 s, so minutes 2 and seconds 5, displayed as
                // "02:05"; minutes are not capped, so 6000000 ms shows "100:00".
                val seconds = ((durationInMillis / 1000) % 60)
                val minutes = ((durationInMillis / 1000) / 60)
                displaySize = "${if (minutes < 10) "0" else ""}$minutes:${if (seconds < 10) "0" else ""}$seconds"
            }
        }
    }
    if (salesIQChat?.chid.isNotNull() && salesIQChat?.visitorid.isNotNull() && salesIQChat?.rchatid.isNotNull()) {
        val convID = salesIQChat?.convID
        val chid = salesIQChat?.chid!!
        val visitorid = salesIQChat?.visitorid!!
        // The first match wins in the order image, video, audio; a null or unmatched mime type
        // sends a generic File.
        val messageType =
            if (mimeType?.contains("image") == true) Message.Type.Image else if (mimeType?.contains("video") == true) Message.Type.Video else if (mimeType?.contains("audio") == true) Message.Type.Audio else Message.Type.File
        val attachment = Message.Attachment(contentType = mimeType, size = fileSize, fileName = fileName, url = file!!.absolutePath, dimension = dimension, thumbnailUrl = mimeType)
        val extras: Message.Extras? = Message.Extras(file!!.absolutePath, file!!.name, fileSize, durationInMillis, displaySize, if (isVoiceNote) UploadFileType.VoiceNote else UploadFileType.Attachment)
        // A file of exactly 50000000 bytes still had its bounds read above and also counts as
        // large here.
        val isLargeFile = fileSize >= 50000000L
        if (isLargeFile) {
            withContext(Dispatchers.Main) {
                validateAndSendMessage()
            }
        }
        chatViewModel.sendMessage(convID, chid, visitorid, null, messageType, messageTime.toString(), attachment, extras, file = file, isLarge = isLargeFile)
    }
}
