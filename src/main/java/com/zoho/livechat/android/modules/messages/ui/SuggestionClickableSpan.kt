/*
 * A link span that opens its url when tapped and draws as underlined text, tinted with the accent
 * color of the fragment's context, or black when the fragment has no context.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull

class SuggestionClickableSpan(
    private val url: String,
    private val fragment: ChatFragment,
) : ClickableSpan() {
    override fun onClick(view: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = when {
            fragment.context.isNotNull() -> ResourceUtil.fetchAccentColor(fragment.context)
            else -> Color.BLACK
        }
        ds.isUnderlineText = true
    }
}
