/*
 * Measures the attachment's size from sizeUri, using 0 when no uri is given, then shows the share
 * confirmation with that length.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.net.Uri

import java.io.InputStream

internal fun ChatFragment.shareAttachment(name: String, type: String, inputStream: InputStream?, sizeUri: Uri?) {

    val len = if(sizeUri != null) getUriSize(sizeUri) else 0L

    showShareConfirmation(name, type, inputStream, len)

}
