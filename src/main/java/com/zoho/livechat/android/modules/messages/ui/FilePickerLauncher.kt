package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent

/** Launches the picker chooser for the given intent on the hosting activity; no-op when detached. */
internal fun launchFilePicker(fragment: ChatFragment, intent: Intent) {
    // Uses request code 0 and starts from the activity, so the activity receives the result.
    fragment.activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
}
