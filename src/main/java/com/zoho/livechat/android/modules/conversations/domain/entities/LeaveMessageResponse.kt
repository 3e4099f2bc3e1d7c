package com.zoho.livechat.android.modules.conversations.domain.entities

/** The server's answer to a question left for later: the chat it made and that chat's status. */
data class LeaveMessageResponse(val chatId: String?, val status: Int?)
