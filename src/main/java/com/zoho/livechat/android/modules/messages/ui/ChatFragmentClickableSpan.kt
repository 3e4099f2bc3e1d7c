/*
 * Draws link text in the accent color with an underline, and opens the span's url through
 * LiveChatUtil.openUrl when tapped.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil

class ChatFragmentClickableSpan(private val url:String, private val fragment: ChatFragment) : ClickableSpan() {

    override fun onClick(textView: View) {

        LiveChatUtil.openUrl(url)

    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // The color is fetched again on every redraw, using the activity of the fragment that owns
        // the span.
        ds.color = ResourceUtil.fetchAccentColor(fragment.getActivity())
        ds.isUnderlineText = true
    }
}
