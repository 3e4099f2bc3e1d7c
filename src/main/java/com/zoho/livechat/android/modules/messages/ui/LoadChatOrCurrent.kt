/*
 * Prefers a fresh lookup by the fragment's chatId, and falls back to the fragment's salesIQChat
 * when that lookup finds nothing.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun ChatFragment.loadChatOrCurrent(): SalesIQChat? {
    val chat = LiveChatUtil.getChat(chatId)
    return chat ?: salesIQChat
}
