/*
 * Shows a dialog built from the given log lines. The positive button sends the logs through the
 * chat view model for the current chat, and either button closes the dialog.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import com.zoho.livechat.android.ui.RequestLogDialog
import com.zoho.salesiqembed.ktx.isNotNull

internal fun showRequestLogDialog(fragment: ChatFragment, logs: ArrayList<String>) {
    RequestLogDialog(fragment.activity) { dialog, which ->
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                fragment.salesIQChat?.let {
                    // Without a chat, visitor id or chid, the logs are not sent, but the dialog
                    // still closes.
                    if (isNotNull(it.visitorid) && isNotNull(fragment.salesIQChat?.chid)) {
                        fragment.chatViewModel.sendLog(
                            fragment.salesIQChat?.visitorid!!,
                            fragment.salesIQChat?.convID,
                            fragment.salesIQChat?.chid!!,
                            logs
                        )
                    }
                }
                dialog.dismiss()
            }

            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
        }
    }.apply {
        // The logs are passed in with init before the dialog is shown.
        init(logs)
        showDialog()
    }
}
