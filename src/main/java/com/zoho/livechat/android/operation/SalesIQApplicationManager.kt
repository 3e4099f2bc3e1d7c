package com.zoho.livechat.android.operation

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zoho.livechat.android.config.DeviceConfig

/**
 * Follows the host app's activities for the chat library: the one in front, whether the app is in
 * the foreground, and the screenshot button that floats over the app while a screenshot is wanted.
 */
class SalesIQApplicationManager(val application: Application) {
    var currentActivity: Activity? = null
        private set
    val handler = Handler(Looper.getMainLooper())
    var isAppInForeground = false
        private set
    private val screenshotWindows = mutableListOf<View>()

    fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    fun onAppForeground() { isAppInForeground = true }

    fun onAppBackground() { isAppInForeground = false }

    /** Puts the floating screenshot button over the activity in front. */
    fun addScreenshotWindow(activity: Activity) {
        val button = View(activity).apply { setBackgroundColor(0x8800897B.toInt()) }
        val size = DeviceConfig.dpToPx(48f)
        (activity.window.decorView as ViewGroup).addView(button, FrameLayout.LayoutParams(size, size))
        screenshotWindows += button
    }

    fun removeAllScreenshotWindows() {
        screenshotWindows.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        screenshotWindows.clear()
        com.zoho.livechat.android.constants.SystemUtil.istakescreenshot = false
    }

    /** The chat bubble shows the unread count; it is redrawn when the count changes. */
    fun refreshChatBubble() {
        currentActivity?.window?.decorView?.invalidate()
    }
}
