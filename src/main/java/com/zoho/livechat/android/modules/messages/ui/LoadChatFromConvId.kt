/*
 * Passes the id to LiveChatUtil.getChatFromConvID and returns its result, which may be null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal fun ChatFragment.loadChatFromConvId(id: String): SalesIQChat? {
    return LiveChatUtil.getChatFromConvID(id)
}
