/*
 * Holds two message-building helpers for the chat screen and one piece of shared state: the chat
 * id of a screenshot request.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil

internal object MessagesUtil {
    /** The chat whose screen asked for the screenshot being taken. */
    var screenShotRequestedChatId: String? = null
        private set

    /**
     * The only way to change the id from outside, since the property's setter is private.
     */
    fun setScreenShotRequestedChatId(chatId: String?) { screenShotRequestedChatId = chatId }

    /** A new message of the visitor in [chat] at [time]; null without a chat. [question] is the question it answers. */
    fun getNewMessageInstance(
        chat: SalesIQChat?, message: String?, time: Long, sender: String?, senderName: String?,
        question: String? = null, type: Message.Type = Message.Type.Text, status: Message.Status = Message.Status.Sending,
    ): Message? = chat?.let {
        // The id is the string LiveChatUtil.getString makes of time, and time also fills the
        // numeric time arguments. A null or empty question adds no responded message.
        Message.newInstance(it.convID, it.visitorid, it.chid, type, status, time, LiveChatUtil.getString(time), message, time, time, sender, senderName)
            .copy(respondedMessage = question?.takeIf { q -> q.isNotEmpty() }?.let { q -> Message.RespondedMessage(Message.Type.Question, q, null) })
    }

    /** The form step's meta as a message meta: the form's input hides the text box unless it asks for text. */
    fun getMessageMetaForForm(meta: Message.Meta): Message.Meta =
        meta.copy(hideInput = meta.hideInput ?: (meta.suggestions != null))
}
