/*
 * Does the same lookup as loadChatByChatId, returning LiveChatUtil.getChat's result, which may be
 * null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun ChatFragment.loadChatById(id: String): SalesIQChat? {
    return LiveChatUtil.getChat(id)
}
