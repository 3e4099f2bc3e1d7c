/*
 * Counts activities that are started but not yet stopped, so the whole app's move between
 * foreground and background is seen rather than each screen change. Only the start and stop
 * callbacks do work. The first start and the last stop flip the shared flag and call the
 * application manager, if one is returned.
 */
package com.zoho.livechat.android.modules.common.ui.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zoho.livechat.android.ZohoLiveChat

internal class ForegroundBackgroundDetector:Application.ActivityLifecycleCallbacks{
    private var activeActivityCount = 0
    companion object{
        var isAppInForeground = false
    }
    override fun onActivityStarted(activity: Activity) {
        activeActivityCount += 1

        // Fires only when the count goes from 0 to 1: opening a second activity brings the count
        // to 2 and sends nothing.
        if (activeActivityCount == 1) {
            isAppInForeground = true
            val appManager = ZohoLiveChat.getApplicationManager()
           appManager?.onAppForeground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        activeActivityCount -= 1

        // Fires only when the last started activity stops, mirroring the 0 to 1 check above.
        if (activeActivityCount == 0) {
            isAppInForeground = false
            val appManager = ZohoLiveChat.getApplicationManager()
            appManager?.onAppBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
