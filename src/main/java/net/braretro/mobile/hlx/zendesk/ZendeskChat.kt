/*
 * Collects the user's name, email and custom fields, then passes them all to SupportChat when
 * startChat runs. setCustomFields pairs values with field names by position, so callers must give
 * the values in the order of FIELD_NAMES.
 */
package net.braretro.mobile.hlx.zendesk

import android.app.Activity
import support.chat.SupportChat

/**
 * Opens a support chat for the user, with the app's details as the chat's custom fields. The
 * fields are taken in the order that MainActivity adds them.
 */
class ZendeskChat(private val activity: Activity) {
    private var name: String? = null
    private var email: String? = null
    /**
     * LinkedHashMap keeps insertion order; a name set again keeps its first position while its
     * value is replaced.
     */
    private val fields = LinkedHashMap<String, Any>()

    fun setUser(uid: String?, name: String?, email: String?) {
        this.name = name
        this.email = email
        // A null uid leaves any earlier uid entry in place.
        uid?.let { fields["uid"] = it }
    }

    fun setCustomFields(values: List<Any>) {
        // zip stops at the shorter list: 5 values fill the first 5 names, and values past the
        // eighth are ignored.
        FIELD_NAMES.zip(values).forEach { (field, value) -> fields[field] = value }
    }

    fun startChat() {
        SupportChat.start(activity, name, email, fields)
    }

    companion object {
        private val FIELD_NAMES = listOf(
            "appPackageName", "appVersion", "appBuildNumber", "clientIdentifier",
            "platform", "userId", "zGroupId", "zClientId"
        )
    }
}
