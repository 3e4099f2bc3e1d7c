/*
 * Keeps the last resumed activity and a foreground flag, both set only through its callbacks, plus
 * a Handler on the main thread.
 */
package com.zoho.livechat.android.operation

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper

/**
 * Follows the host app's activities for the chat library: the one in front, whether the app is in
 * the foreground, and the screenshot that the visitor asked for.
 */
class SalesIQApplicationManager(val application: Application) {
    var currentActivity: Activity? = null
        private set
    /**
     * Runnables posted here run on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var isAppInForeground = false
        private set

    fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    fun onAppForeground() { isAppInForeground = true }

    fun onAppBackground() { isAppInForeground = false }

    /** Ends the screenshot that the visitor asked for. */
    fun removeAllScreenshotWindows() {
        // Only clears SystemUtil's screenshot flag.
        com.zoho.livechat.android.constants.SystemUtil.istakescreenshot = false
    }

    /** The chat bubble shows the unread count; it is redrawn when the count changes. */
    fun refreshChatBubble() {
        // With no current activity, nothing is redrawn.
        currentActivity?.window?.decorView?.invalidate()
    }
}
