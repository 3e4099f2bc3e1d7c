/*
 * Gives Java callers static entry points that run conversation use cases against lazily created
 * repository singletons. It tells the chat UI about changes through local broadcasts with the
 * "receivelivechat" action. Some calls launch on the application coroutine scope and return at
 * once, while getLastMessageMappedConversations blocks its caller. Two mutable waiting-chat fields
 * are also kept here, and currentWaitingChat updates them in a set order.
 */
package com.zoho.livechat.android.modules.conversations.ui

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.conversations.domain.usecases.ClearCachedJoinedConversationIdsUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.ClearConversationsUseCases
import com.zoho.livechat.android.modules.conversations.domain.usecases.JoinConversationUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.LoadDraftMessageIntoConversationFromFormsUseCase
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.usecases.GetLastMessageUseCase
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal object ConversationsUtil {

    /**
     * Created on first access. The !! throws a NullPointerException if MobilistenInitProvider has
     * no application at that moment.
     */
    private val conversationsRepository by lazy {
        ConversationsRepository.getInstance(MobilistenInitProvider.application()!!)
    }
    private val messagesRepository by lazy {
        MessagesRepository.getInstance(MobilistenInitProvider.application()!!)
    }

    /**
     * All of the conversation use cases share the one conversationsRepository instance.
     */
    private val loadDraftMessageIntoConversationFromForms by lazy {
        LoadDraftMessageIntoConversationFromFormsUseCase(conversationsRepository)
    }

    private val joinConversation by lazy {
        JoinConversationUseCase(conversationsRepository)
    }

    private val clearCachedJoinedConversationIds by lazy {
        ClearCachedJoinedConversationIdsUseCase(conversationsRepository)
    }

    private val clearConversations by lazy {
        ClearConversationsUseCases(conversationsRepository)
    }

    private val lastMessage by lazy {
        GetLastMessageUseCase(messagesRepository)
    }

    @JvmStatic
    fun clearConversationsExcept(availableIds: List<String>) {
        // This is launched and not awaited, so the method returns before the clearing has
        // finished.
        MobilistenCoroutine.applicationScope.launch {
            val result = clearConversations.except(availableIds)
            // The broadcast goes out only when the call succeeded and data is true; false or null
            // data sends nothing.
            if (result.isSuccess && result.data == true) {
                val broadcastIntent = Intent("receivelivechat")
                broadcastIntent.putExtra("message", "validate_conversation_for_deletion")
                LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!).sendBroadcast(broadcastIntent)
            }
        }
    }

    @JvmStatic
    fun clearJoinedConversationIdsCache() {
        // No coroutine is launched here, so the use case runs on the caller's thread.
        clearCachedJoinedConversationIds()
    }

    var currentTriggerWaitingChat: WaitingChatDetails? = null
    var globalTriggerWaitingChat: WaitingChatDetails? = null

    @JvmStatic
    fun currentWaitingChat(waitingChatDetails: WaitingChatDetails) {
        // The check comes before the assignment, so the first call leaves globalTriggerWaitingChat
        // unchanged. For example, with A then B, the first call sets current to A, and the second
        // sets both fields to B.
        if (currentTriggerWaitingChat != null) {
            globalTriggerWaitingChat = waitingChatDetails
        }

        currentTriggerWaitingChat = waitingChatDetails
    }

    @JvmStatic
    fun getLastMessageMappedConversations(chats: List<SalesIQChat>): List<SalesIQChat> {
        // Blocks the calling thread until the last messages have been read.
        return runBlocking {
            val lastMessages = lastMessage.getAsList().data
            // Each chat gets the first message whose chatId matches its chid. The chat object is
            // changed in place, and a chat with no match, or any chat when data is null, is
            // returned unchanged.
            return@runBlocking chats.map { chat ->
                lastMessages?.find { it.chatId == chat.chid }?.let { message ->
                    chat.apply { lastMessage = message }
                } ?: chat
            }
        }
    }

    // Keeps the part after the last underscore, without a leading "b"
    @JvmStatic
    fun trimUserIdPrefixes(id: String?): String? {
        // For example, "x_b12" splits into ["x","b12"], leaves "b12" and then "12". A string with
        // no underscore is kept whole, and a null id gives null.
        return id?.split("_")?.lastOrNull()?.removePrefix("b")
    }

    private fun sendRefreshBroadcast(chatId: String?, acknowledgementKey: String?, enableShowTimer: Boolean) {
        // Nothing is broadcast when both chatId and acknowledgementKey are null.
        if (chatId != null || acknowledgementKey != null) {
            val refreshIntent = Intent("receivelivechat")
            refreshIntent.putExtra("message", "refreshchat")
            if (chatId != null) {
                refreshIntent.putExtra("chid", chatId)
            }
            if (acknowledgementKey != null) {
                refreshIntent.putExtra("conversation_id", acknowledgementKey)
            }
            if (enableShowTimer) {
                refreshIntent.putExtra("StartWaitingTimer", true)
            }
            LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!).sendBroadcast(refreshIntent)
        }
    }

    @JvmStatic
    fun join(chatId: String, conversationId: String) {
        // The join result is discarded, and the method returns before the join completes.
        MobilistenCoroutine.applicationScope.launch {
            joinConversation(chatId, conversationId)
        }
    }

    @JvmStatic
    fun loadDraftIntoConversation(chatId: String) {
        loadDraftMessageIntoConversationFromForms(chatId)
        // This runs after the draft load on the same thread, with only the chid extra set and no
        // waiting timer.
        sendRefreshBroadcast(chatId, null, false)
    }
}
