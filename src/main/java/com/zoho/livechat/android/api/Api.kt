/*
 * Wraps each chat server call in a small class whose method posts a map through
 * LiveChatAdapter.request and handles the reply. Replies that change a chat go through
 * applyChatReply, which copies the reply's chat fields onto the stored chat, syncs it and
 * broadcasts "refreshchat" with any extras. errorCode reduces a reply to one number for the
 * callbacks.
 */
package com.zoho.livechat.android.api

import com.google.gson.JsonObject
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil

/*
 * The chat server's calls. Each posts its inputs to the server; the chat state in the reply
 * ("chat": chid, status, ...) is stored locally and the chat screen is told through a
 * "receivelivechat" broadcast.
 */

/** Stores the chat fields of a reply on the chat [chatId] and refreshes the screen. */
internal fun applyChatReply(reply: JsonObject?, chatId: String?, vararg extras: Pair<String, Any?>) {
    // A missing reply, or a reply without a "chat" object, ends here with nothing stored and no
    // broadcast.
    val chatJson = reply?.getAsJsonObject("chat") ?: return
    // The reply's chid wins over the passed id, so callers that pass null rely on the reply having
    // one.
    val chid = chatJson.get("chid")?.asString ?: chatId
    // An id with no stored chat also stops here, silently.
    val chat = LiveChatUtil.getChat(chid) ?: return
    // Each field is overwritten only when the reply has it, so absent keys keep the stored value.
    chatJson.get("status")?.let { chat.status = it.asInt }
    chatJson.get("visitorid")?.let { chat.visitorid = it.asString }
    chatJson.get("rchatid")?.let { chat.rchatid = it.asString }
    chatJson.get("attender")?.let { chat.attenderName = it.asString }
    chatJson.get("attender_id")?.let { chat.attenderid = it.asString }
    chatJson.get("attender_email")?.let { chat.attenderEmail = it.asString }
    chatJson.get("deptid")?.let { chat.deptid = it.asString }
    chatJson.get("queue_position")?.let { chat.queuePosition = it.asInt }
    chatJson.get("queue_start_time")?.let { chat.queueStartTime = it.asLong }
    // The end times are read as Int, while the start times are read as Long.
    chatJson.get("queue_end_time")?.let { chat.queueEndTime = it.asInt }
    chatJson.get("timer_start_time")?.let { chat.timerStartTime = it.asLong }
    chatJson.get("timer_end_time")?.let { chat.timerEndTime = it.asInt }
    // The chat is stored before the broadcast so the screen reads the new values.
    CursorUtility.syncConversation(chat)
    LiveChatAdapter.broadcast("refreshchat", "chid" to chat.chid, *extras)
}

/**
 * No reply gives -1, a reply without error_code gives 0, and {"error_code": 1005} gives 1005.
 */
private fun errorCode(reply: JsonObject?) = reply?.get("error_code")?.asInt ?: if (reply == null) -1 else 0

/** Reports the visitor as missed: [waitingTimeOver] when the waiting time ran out, else the visitor left. */
class MissedVisitor(private val visitorId: String?, private val waitingTimeOver: Boolean) {
    fun request() = LiveChatAdapter.request("visitor/missed", mapOf("visitorid" to visitorId, "waiting_time_over" to waitingTimeOver)) {
        // The refresh carries endchat set to true, and fires only when the reply has a known chat.
        applyChatReply(it, null, "endchat" to true)
    }
}

/** Ends the chat of the visitor. */
class CloseChat {
    fun request(visitorId: String?) = LiveChatAdapter.request("chat/close", mapOf("visitorid" to visitorId)) {
        applyChatReply(it, null, "endchat" to true)
    }
}

/** Reopens the ended chat [chatId] with [message]; [onError] gets the message and error code on failure. */
class ReOpen(
    private val message: String?, private val visitorId: String?, private val questionId: String?,
    private val chatId: String?, private val onError: (String, Int) -> Unit,
) {
    fun request() = LiveChatAdapter.request(
        "chat/reopen", mapOf("visitorid" to visitorId, "message" to message, "question_id" to questionId, "chid" to chatId),
    ) { reply ->
        val code = errorCode(reply)
        // Any nonzero code, including -1 for no reply, goes to onError with an empty id for a null
        // chat, and nothing is stored.
        if (code != 0) onError(chatId ?: "", code) else {
            // The server took the question: it is sent.
            MessagesRepository.getInstance(MobilistenInitProvider.application()!!).run {
                // The question is looked up by chat id and question id; if it is not stored,
                // nothing is saved.
                getMessage(chatId ?: "", questionId ?: "")?.let { save(it.copy(status = Message.Status.Sent)) }
            }
            applyChatReply(reply, chatId, "StartWaitingTimer" to true)
        }
    }
}

/** Hands the bot's chat over to an operator of the department. */
class ChatTransfer(
    private val visitorId: String?, private val departmentId: String?, private val chatId: String?,
    private val onResult: (String?, Int) -> Unit,
) {
    fun request() = LiveChatAdapter.request("chat/transfer", mapOf("visitorid" to visitorId, "deptid" to departmentId, "chid" to chatId)) { reply ->
        onResult(chatId, errorCode(reply))
        // onResult above runs first, on success and failure alike; the chat refresh follows only
        // when the reply has a chat.
        applyChatReply(reply, chatId, "show_connected_to_banner" to true)
    }
}

/** Joins a proactive chat that an operator started, answering with the visitor's question. */
class JoinProActiveChat(
    private val question: String?, private val questionTime: String?, private val chatId: String?, private val conversationId: String?,
) {
    /**
     * There are no extras, so the refresh carries just the chat id.
     */
    fun start() = LiveChatAdapter.request(
        "chat/join", mapOf("question" to question, "question_time" to questionTime, "chid" to chatId, "convid" to conversationId),
    ) { applyChatReply(it, chatId) }
}

/** Tells the operator what the visitor is typing. */
class PredictMessageStatus(private val visitorId: String?, private val text: String?, private val sid: String?, private val chatId: String?) {
    /**
     * There is no reply handler, so the reply is dropped.
     */
    fun request() = LiveChatAdapter.request("typing", mapOf("visitorid" to visitorId, "text" to text, "sid" to sid, "chid" to chatId))
}

/** Reads whether the portal is online; the answer is stored as the "embed_online" setting. */
class GetAppStatus(private val appId: String?) {
    fun start() = LiveChatAdapter.request("appstatus", mapOf("appid" to appId)) { reply ->
        reply?.get("online")?.asBoolean?.let { online ->
            com.zoho.livechat.android.config.DeviceConfig.getPreferences()?.edit()?.putBoolean("embed_online", online)?.apply()
            // Only a reply with "online" updates the setting and broadcasts; apply() saves in the
            // background.
            LiveChatAdapter.broadcast("appstatus")
        }
    }
}

/** Mails the chat's transcript to [emails]; [onResult] gets the chat id and error code (0 when sent). */
class ChatTranscriptEmailExport(
    private val chatId: String?, private val visitorId: String?, private val emails: List<String>,
    private val onResult: (String, Int) -> Unit,
) {
    fun start() = LiveChatAdapter.request("transcript/email", mapOf("chid" to chatId, "visitorid" to visitorId, "emails" to emails)) { reply ->
        val code = errorCode(reply)
        // onResult is called only on failure; success is reported through the broadcast alone.
        if (code != 0) onResult(chatId ?: "", code)
        // sentmail is true only for code 0, so a missing reply (-1) gives false.
        LiveChatAdapter.broadcast("refreshchat", "chid" to chatId, "sentmail" to (code == 0))
    }
}

/** Records the visitor's answer to the translation consent. */
class GDPRTranslationConsent(private val visitorId: String?, private val language: String?, private val accepted: Boolean) {
    /**
     * There is no reply handler; the answer is sent and the reply is ignored.
     */
    fun request() = LiveChatAdapter.request("consent/translation", mapOf("visitorid" to visitorId, "lang" to language, "accepted" to accepted))
}
