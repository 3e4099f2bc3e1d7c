/*
 * Helpers that need no activity. Toasts are shown through the application held by
 * MobilistenInitProvider, the layout direction comes from the default locale, and MIME types are
 * looked up for a uri. Every lookup falls back to a generic binary type instead of returning null.
 */
package com.zoho.livechat.android.utils

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale

object MobilistenUtil {
    @JvmStatic fun showToast(message: String?, duration: Int) {
        // When no application is available, the toast is skipped without error.
        MobilistenInitProvider.application()?.let { Toast.makeText(it, message, duration).show() }
    }

    @JvmStatic fun showToast(resId: Int, duration: Int) {
        MobilistenInitProvider.application()?.let { Toast.makeText(it, resId, duration).show() }
    }

    /**
     * The default locale is read on every call, so a locale change shows up in the next result.
     */
    @JvmStatic fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    object File {
        private const val UNKNOWN = "application/octet-stream"

        /** The MIME type of the uri's file extension, or of the content it names. */
        @JvmStatic fun getMimeType(uri: Uri?): String {
            uri ?: return UNKNOWN
            // Content uris name no dependable extension, so the content resolver is asked, and a
            // null answer falls back to the generic type.
            if (uri.scheme == "content") return MobilistenInitProvider.application()?.contentResolver?.getType(uri) ?: UNKNOWN
            // Lowercasing lets "Photo.JPG" find the same type as "photo.jpg". A uri with no
            // extension finds no type and falls back.
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: UNKNOWN
        }
    }
}
