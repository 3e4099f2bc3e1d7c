package com.zoho.livechat.android.provider

import android.net.Uri

/** Names of the chat library's local tables. */
object ZohoLDContract {
    const val AUTHORITY = "com.zoho.livechat.android.provider"

    object ChatConversation {
        const val TABLE = "SIQ_CONVERSATION"
        @JvmField val contenturi: Uri = Uri.parse("content://$AUTHORITY/$TABLE")
    }

    object ChatMessages {
        const val TABLE = "SIQ_MESSAGES"
    }
}
