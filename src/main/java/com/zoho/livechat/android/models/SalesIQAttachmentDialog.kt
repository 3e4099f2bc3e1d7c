package com.zoho.livechat.android.models

/** One entry of the attachment picker: its icon and label. */
data class SalesIQAttachmentDialog(val title: String, val iconResID: Int)
