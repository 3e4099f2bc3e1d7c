package com.zoho.livechat.android.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.common.ui.lifecycle.ForegroundBackgroundDetector
import com.zoho.livechat.android.operation.SalesIQApplicationManager

/**
 * Started by Android with the app (it is declared in the manifest): it hands the application to
 * the chat library and follows the app's activities. It serves no content.
 */
class MobilistenInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val app = context?.applicationContext as? Application ?: return false
        application = app
        ZohoLiveChat.setApplicationManager(SalesIQApplicationManager(app))
        app.registerActivityLifecycleCallbacks(ForegroundBackgroundDetector())
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        private var application: Application? = null

        @JvmStatic fun application(): Application? = application
    }
}
