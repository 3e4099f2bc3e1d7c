package com.zoho.livechat.android

import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.operation.SalesIQApplicationManager
import com.zoho.livechat.android.utils.LiveChatUtil

/** The chat library's entry points that its screens read: the visitor, the chat title, the badge. */
object ZohoLiveChat {
    private var applicationManager: SalesIQApplicationManager? = null

    @JvmStatic fun getApplicationManager(): SalesIQApplicationManager? = applicationManager
    @JvmStatic fun setApplicationManager(manager: SalesIQApplicationManager?) { applicationManager = manager }

    private fun prefs() = DeviceConfig.getPreferences()
    private fun put(key: String, value: String?) { prefs()?.edit()?.putString(key, value)?.apply() }

    object Visitor {
        @JvmStatic fun setName(name: String?) = put("visitor_name", name)
        @JvmStatic fun setEmail(email: String?) = put("visitor_email", email)
        @JvmStatic fun getEmail(): String? = prefs()?.getString("visitor_email", null)
        @JvmStatic fun setContactNumber(number: String?) = put("visitor_phone", number)
        @JvmStatic fun getQuestion(): String? = prefs()?.getString("visitor_question", null)
    }

    object Chat {
        @JvmStatic fun getTitle(): String? = prefs()?.getString("chat_title", null)
    }

    object Notification {
        @JvmStatic fun getBadgeCount(): Int = LiveChatUtil.badgeCount
    }
}
