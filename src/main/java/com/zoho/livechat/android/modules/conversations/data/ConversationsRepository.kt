/*
 * A process-wide singleton behind the conversation use cases. Each public method runs inside
 * runCatching, so network or database exceptions come back as a result error instead of being
 * thrown. Its only memory is the set of already-joined conversation ids, which lasts as long as
 * the instance.
 */
package com.zoho.livechat.android.modules.conversations.data

import android.app.Application
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract.ChatConversation
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache

/** The visitor's conversations: the local rows and the server calls that change them. */
internal class ConversationsRepository private constructor(application: Application) {
    private val joinedConversationIds = mutableSetOf<String>()

    /** Joins the conversation once; a second call for the same id does nothing. */
    fun joinConversation(chatId: String, conversationId: String): SalesIQResult<Unit> = runCatching {
        // add returns false for an id already present, so a repeat skips the network call. For
        // example, joining "c1" twice posts once.
        if (joinedConversationIds.add(conversationId)) {
            val reply = LiveChatAdapter.post("chat/join", mapOf("chid" to chatId, "convid" to conversationId))
            // A null reply takes the id out again, so a later call retries the join.
            if (reply == null) joinedConversationIds.remove(conversationId)
        }
        Unit
    }.toSalesIQResult()

    fun clearCachedJoinedConversationIds(): SalesIQResult<Unit> = runCatching { joinedConversationIds.clear() }.toSalesIQResult()

    /** Deletes every stored conversation whose id is not in [availableIds]; true when one was deleted. */
    fun clearConversationsExcept(availableIds: List<String>): SalesIQResult<Boolean> = runCatching {
        val db = CursorUtility.database()
        // Reads every stored id first, then deletes one row per id missing from the list. Stored
        // a, b, c with available [b] deletes a and c and returns true. An empty table returns
        // false, and an empty availableIds deletes every row.
        val ids = db.query(ChatConversation.TABLE, arrayOf("CONVID"), null, null, null, null, null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        val gone = ids.filter { it !in availableIds }
        gone.forEach { db.delete(ChatConversation.TABLE, "CONVID=?", arrayOf(it)) }
        gone.isNotEmpty()
    }.toSalesIQResult()

    /** Puts the answer that the current form step asks for, when the visitor already gave it, as the chat's draft. */
    fun loadDraftWithAvailableInputData(chatId: String): SalesIQResult<Unit> = runCatching {
        val chat = LiveChatUtil.getChat(chatId) ?: return@runCatching
        val prefs = com.zoho.livechat.android.config.DeviceConfig.getPreferences()
        // The input card type of the current form step picks a preference key. Any other type, no
        // current form or no stored value ends the call with nothing changed.
        val draft = when (SalesIQCache.getCurrentSalesIQFormMessage()?.meta?.inputCard?.type) {
            "visitor_name" -> prefs?.getString("visitor_name", null)
            "visitor_email" -> prefs?.getString("visitor_email", null)
            "visitor_phone" -> prefs?.getString("visitor_phone", null)
            else -> null
        } ?: return@runCatching
        chat.draft = draft
        // Writes the new draft to the stored conversation straight away.
        CursorUtility.syncConversation(chat)
    }.toSalesIQResult()

    /** The text the chat's flow shows for [type], from the "flow_messages" settings. */
    fun getFlowMessage(chatId: String, type: GetFlowMessageUseCase.Type): SalesIQResult<String?> = runCatching {
        // The key is "flow_message_" plus the enum constant's name, such as
        // "flow_message_WaitingMessage". Missing preferences or a missing key give null data with
        // success.
        com.zoho.livechat.android.config.DeviceConfig.getPreferences()?.getString("flow_message_${type.name}", null)
    }.toSalesIQResult()

    companion object {
        private var instance: ConversationsRepository? = null

        // Synchronized creation keeps one instance per process. Later calls return that instance
        // and ignore their argument.
        @Synchronized
        fun getInstance(application: Application) = instance ?: ConversationsRepository(application).also { instance = it }
    }
}
