/*
 * Passes the id straight to LiveChatUtil.getChat and returns its result, which may be null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun ChatFragment.loadChatByChatId(id: String): SalesIQChat? {
    return LiveChatUtil.getChat(id)
}
