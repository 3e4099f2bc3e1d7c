/*
 * Finds the fragment's chat by its conversationId first, and falls back to its chatId only when
 * that lookup returns null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun ChatFragment.loadChatForFragment(): SalesIQChat? {
    return LiveChatUtil.getChatFromConvID(conversationId) ?: LiveChatUtil.getChat(chatId)
}
