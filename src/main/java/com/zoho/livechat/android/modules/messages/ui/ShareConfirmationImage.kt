package com.zoho.livechat.android.modules.messages.ui

import android.graphics.drawable.Drawable
import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import java.io.InputStream

/** Writes the picked image stream to a file and returns that file with its confirmation [Drawable], either may be null. */
internal fun confirmationDrawable(stream: InputStream, fileName: String?, messageTime: Long): Pair<File?, Drawable?> {
    val file = ImageUtils.writeImageToFile(stream, ImageUtils.getFileName(fileName, messageTime))
    // No drawable is built when writing the stream failed and returned no file.
    val drawable = if (file?.absolutePath != null) Drawable.createFromPath(file.absolutePath) else null
    return file to drawable
}
