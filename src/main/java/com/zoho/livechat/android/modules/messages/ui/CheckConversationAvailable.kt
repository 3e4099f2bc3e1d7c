/*
 * Checks whether the fragment's chat can still be loaded, and if it cannot, hides the keyboard and
 * shows a dialog whose callbacks finish the activity.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Closes the screen once the user acknowledges that the conversation can no longer be found.
internal suspend fun ChatFragment.checkConversationAvailable() {

    // The lookup runs on Dispatchers.IO, and the code resumes on the caller's context before it
    // touches the views or shows the dialog.
    val chat = withContext(Dispatchers.IO) {
        loadChatForFragment()
    }
    if (chat.isNull()) {
        val message = getString(R.string.mobilisten_conversation_unavailable)
        val buttonText = getString(R.string.mobilisten_common_okay)

        // getView is null before the fragment's layout exists and after it is destroyed.
        if (view.isNotNull()) {
            LiveChatUtil.hideKeyboard(view)
        }

        showTextDialog(
            message,
            buttonText,
            { dialog, _ ->
                activity?.finish()
            },
            {
                activity?.finish()
            })
    }
}
