package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.provider.CursorUtility

/** Syncs the conversation of the active chat. */
internal fun ChatFragment.syncConversation() {
    // Passes whichever chat the fragment holds at the moment of the call.
    CursorUtility.syncConversation(salesIQChat)
}
