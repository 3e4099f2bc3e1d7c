package com.zoho.livechat.android.models

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** A pre-chat form, or the current message step of a conversation form. */
data class SalesIQForm(
    val formType: String? = null,
    val title: String? = null,
    val dname: String? = null,
    val msg: String? = null,
    val meta: Message.Meta? = null,
)
