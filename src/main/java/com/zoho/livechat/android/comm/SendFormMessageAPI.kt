/*
 * Posts one answer of a conversation form to "form/message" and applies the reply to local state.
 * setMeta must run before start(), because the request map is built at that call. The listener is
 * read only when the reply arrives. The reply replaces the cached current form step, may move the
 * chat to another department and persist it, and then either marks the form context completed and
 * notifies the listener or broadcasts a chat refresh.
 */
package com.zoho.livechat.android.comm

import com.google.gson.Gson
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache

/**
 * Sends the visitor's answer to the current form step. The reply holds the next step ("form"),
 * which becomes the current form message, or "complete" when the form is done.
 */
class SendFormMessageAPI(
    private val chat: SalesIQChat?, private val avuid: String?, private val message: String?, private val messageId: String?,
) {
    private var listener: FormMessageAPIListener? = null
    private var meta: Map<String, String>? = null

    /** How the answer was given, e.g. type "skip" with value "-". */
    fun setMeta(meta: Map<String, String>?) { this.meta = meta }

    fun setFormMessageAPIListener(listener: FormMessageAPIListener) { this.listener = listener }

    fun start() {
        // A null reply returns before anything is touched, so the cache and the chat stay as they
        // were.
        LiveChatAdapter.request(
            "form/message",
            mapOf("avuid" to avuid, "chid" to chat?.chid, "convid" to chat?.convID, "deptid" to chat?.deptid, "message" to message, "message_id" to messageId, "meta" to meta),
        ) { reply ->
            reply ?: return@request
            // A reply without a "form" object yields null, which clears the cached current step
            // instead of keeping the old one.
            val next = reply.getAsJsonObject("form")?.let { Gson().fromJson(it, SalesIQForm::class.java) }
            SalesIQCache.setCurrentSalesIQFormMessage(next)
            reply.get("deptid")?.asString?.let { deptid ->
                chat?.deptid = deptid
                CursorUtility.syncConversation(chat)
            }
            if (reply.get("complete")?.asBoolean == true) {
                LiveChatUtil.setFormContextCompleted()
                // A chat with a null chid skips the listener even though the form context is
                // already marked completed.
                chat?.chid?.let { listener?.onFormComplete(it) }
            } else {
                LiveChatAdapter.broadcast("refreshchat", "chid" to chat?.chid)
            }
        }
    }
}
