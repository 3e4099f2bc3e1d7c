/*
 * Shows the file-size-limit dialog, whose callback dismisses the dialog and then reopens the file
 * picker.
 */
package com.zoho.livechat.android.modules.messages.ui

internal fun ChatFragment.showFileSizeLimitPrompt() {

    showFileSizeLimitExceededDialog { dialog, _ ->
        dialog?.dismiss()
        openFilePicker()
    }

}
