/*
 * Keeps one chat's messages in step between the local repository, the chat server and the screen.
 * Writes go through store, which saves the message and then calls refresh, but only when the
 * message belongs to the chat in chatId. refresh re-reads that chat's whole list and publishes it
 * on the main thread, to the state flow and to the optional lambda. Server calls go through
 * LiveChatAdapter.request; saveReplies turns the replies into stored messages, and fetchTranscript
 * pages back through the history. startNewConversation swaps the placeholder chat id for the
 * server's id, so later refreshes read the new chat. setAndRefreshCurrentConversationData must run
 * first: until then refresh does nothing and the messages flow stays null.
 */
package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The messages of the conversation on screen. They are stored locally (MessagesRepository) and
 * sent to, or fetched from, the chat server; every change is published on [messagesStateFlow].
 */
class ChatViewModel : ViewModel() {
    enum class MessageSyncType { Top, Bottom, LoadMore, Reconnection }

    data class MessagesSyncData(val moreDataAvailable: Boolean = false)
    /**
     * isTopSyncCompleted stays null until the first transcript reply; fetchTranscript then sets it
     * to !more and always sets isBottomSyncCompleted to true.
     */
    data class SyncedMessageData(val isTopSyncCompleted: Boolean? = null, val isBottomSyncCompleted: Boolean = true)
    /**
     * progress may be null; the value is only published on a flow and is never stored with the
     * message.
     */
    data class TransferProgress(val chatId: String, val messageId: String, val progress: Int?)

    /**
     * Both repositories are created on first use; MobilistenInitProvider must have an application
     * by then, or the !! throws a NullPointerException.
     */
    private val repository by lazy { MessagesRepository.getInstance(MobilistenInitProvider.application()!!) }
    private val conversations by lazy { ConversationsRepository.getInstance(MobilistenInitProvider.application()!!) }

    /**
     * Set by setAndRefreshCurrentConversationData. chatId is also replaced by startNewConversation
     * once the server names the chat, and every refresh reads this chat, not the one a caller
     * passes.
     */
    private var conversationId: String? = null
    private var chatId: String? = null
    /**
     * Called on every refresh with the same list as messagesStateFlow, on the main thread.
     */
    private var messagesLambda: ((List<Message>) -> Unit)? = null

    /**
     * null means no refresh has run yet, which differs from an empty chat, published as an empty
     * list.
     */
    private val _messagesStateFlow = MutableStateFlow<List<Message>?>(null)
    val messagesStateFlow: StateFlow<List<Message>?> = _messagesStateFlow
    private val _messagesSyncDataStateFlow = MutableStateFlow(MessagesSyncData())
    val messagesSyncDataStateFlow: StateFlow<MessagesSyncData> = _messagesSyncDataStateFlow
    private val _syncedMessageDataStateFlow = MutableStateFlow(SyncedMessageData())
    val syncedMessageDataStateFlow: StateFlow<SyncedMessageData> = _syncedMessageDataStateFlow
    private val _messageDataTransferProgressStateFlow = MutableStateFlow<TransferProgress?>(null)
    val messageDataTransferProgressStateFlow: StateFlow<TransferProgress?> = _messageDataTransferProgressStateFlow

    /** Shows the conversation [conversationId] / [chatId] from now on. */
    fun setAndRefreshCurrentConversationData(conversationId: String?, chatId: String?) {
        this.conversationId = conversationId
        this.chatId = chatId
        refresh()
    }

    fun setMessagesLambda(lambda: (List<Message>) -> Unit) { messagesLambda = lambda }

    /** Publishes the chat's stored messages; the screen gets them on the main thread. */
    private fun refresh() {
        // With no current chat, nothing is read or published.
        val id = chatId ?: return
        // Read on the calling thread; only the publishing moves to the main thread.
        val messages = repository.getMessages(id)
        // Main.immediate runs the block at once when already on the main thread and posts it
        // otherwise.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            _messagesStateFlow.value = messages
            messagesLambda?.invoke(messages)
        }
    }

    private fun store(message: Message) {
        repository.save(message)
        // Messages of other chats are saved but trigger no refresh, so the current chat is not
        // re-read for them.
        if (message.chatId == chatId) refresh()
    }

    fun addMessage(message: Message) = store(message)
    /**
     * A null message is ignored. The save runs in viewModelScope, so it is dropped if the view
     * model is cleared before the coroutine starts.
     */
    fun addMessageAsync(message: Message?) { message?.let { viewModelScope.launch { store(it) } } }
    /**
     * Stores at once on the calling thread; the returned Deferred is already complete, so awaiting
     * it returns immediately.
     */
    fun addMessageBlocking(message: Message): Deferred<Unit> = CompletableDeferred(store(message))
    fun syncMessagesAsync(messages: List<Message>, delayMillis: Long) {
        // Saves through the repository directly, so no per-message refresh runs; one refresh
        // follows after delayMillis. Example: 20 messages and 300 ms give a single publish 300 ms
        // after the saves.
        viewModelScope.launch { messages.forEach { repository.save(it) }; kotlinx.coroutines.delay(delayMillis); refresh() }
    }

    /**
     * Refreshes the current chat whatever chatId names, whereas store checks the chat first.
     */
    fun deleteMessage(chatId: String, messageId: String) { repository.delete(chatId, messageId); refresh() }
    fun deleteMessage(chatId: String, type: Message.Type) {
        // Every stored message of that type is deleted one by one, then a single refresh runs for
        // all of them.
        repository.getMessages(chatId).filter { it.type == type }.forEach { repository.delete(chatId, it.id) }
        refresh()
    }

    fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status) {
        // sendState is reset to null along with the new status; a message missing from the store
        // is left alone.
        repository.getMessage(chatId, messageId)?.let { store(it.copy(status = status, sendState = null)) }
    }

    fun updateMessageProgress(chatId: String, messageId: String, progress: Int?) {
        // StateFlow drops a value equal to the current one, so reporting the same chat, message
        // and progress twice emits only once.
        _messageDataTransferProgressStateFlow.value = TransferProgress(chatId, messageId, progress)
    }

    /**
     * Returns the first Question-type message in the order the repository returns them, or null.
     */
    fun getQuestion(chatId: String): Message? = repository.getMessages(chatId).firstOrNull { it.type == Message.Type.Question }
    /**
     * Blocks the calling thread until the read on the IO dispatcher finishes.
     */
    fun getQuestionBlocking(chatId: String): Message? = runBlocking { withContext(Dispatchers.IO) { getQuestion(chatId) } }
    /**
     * Takes the last element of the repository's list, while getLastMessage takes the first, so
     * the two read that list from opposite ends.
     */
    fun getFirstMessage(conversationId: String?, chatId: String): Message? = repository.getMessages(chatId).lastOrNull()
    fun getLastMessage(conversationId: String?, chatId: String): Message? = repository.getMessages(chatId).firstOrNull()

    /** The operator's or bot's newest message of the conversation, given to [onResult]. */
    fun getLastOperatorMessage(conversationId: String, onResult: (Message?) -> Unit) {
        // Looks in the view model's current chat; with none set, onResult gets null at once.
        val id = chatId ?: return onResult(null)
        // Any message whose sender is not the visitor's anonymous id counts, including one with a
        // null sender.
        onResult(repository.getMessages(id).firstOrNull { it.sender != LiveChatUtil.getAnnonID() })
    }

    fun getStatusMessage(chatId: String?, type: GetFlowMessageUseCase.Type): String? =
        chatId?.let { GetFlowMessageUseCase(conversations)(it, type).data }

    fun loadDraftIntoConversation() { chatId?.let { ConversationsUtil.loadDraftIntoConversation(it) } }

    fun join(chatId: String, visitorId: String) { conversationId?.let { ConversationsUtil.join(chatId, it) } }

    fun updateUnreadCount(chatId: String, count: Int) {
        // For an unknown chat nothing changes; otherwise the count is written to the chat and its
        // conversation row is saved.
        LiveChatUtil.getChat(chatId)?.let { it.unreadCount = count; CursorUtility.syncConversation(it) }
    }

    /**
     * Example: ("chid" to "5", "x" to null) logs "chid=5, x=null", because joinToString separates
     * pairs with ", ".
     */
    fun logDebugInfo(vararg pairs: Pair<String, String?>) = LiveChatUtil.log(pairs.joinToString { "${it.first}=${it.second}" })

    /** Sends the message to the server; it becomes Sent, or Failure when the server can't take it. */
    fun sendMessage(
        conversationId: String?, chatId: String, visitorId: String, message: String?, type: Message.Type, messageId: String,
        attachment: Message.Attachment?, extras: Message.Extras?, respondedMessage: Message.RespondedMessage? = null,
        file: File? = null, isLarge: Boolean = false,
    ) {
        // Reuses the stored message on a retry; otherwise it builds a new one. messageId read as a
        // number fills three numeric arguments, or 0 when it isn't a number: "1700000000000" gives
        // 1700000000000, and "m-1" gives 0.
        val stored = repository.getMessage(chatId, messageId) ?: Message.newInstance(
            conversationId, visitorId, chatId, type, Message.Status.Sending, messageId.toLongOrNull() ?: 0L, messageId, message,
            messageId.toLongOrNull() ?: 0L, messageId.toLongOrNull() ?: 0L, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), respondedMessage,
        ).copy(attachment = attachment, extras = extras)
        // A large file never reaches the server: the message is stored straight as Failure, so
        // tapping its row offers the failed-message options.
        if (isLarge) {
            store(stored.copy(status = Message.Status.Failure))
            return
        }
        // Stored as Sending first, so the row shows before the request is made.
        store(stored.copy(status = Message.Status.Sending))
        // file_size is null when no file is given.
        LiveChatAdapter.request(
            "message/send",
            mapOf("convid" to conversationId, "chid" to chatId, "visitorid" to visitorId, "message" to message, "type" to type.name,
                "message_id" to messageId, "sender" to LiveChatUtil.getAnnonID(), "file_name" to attachment?.fileName, "file_size" to file?.length()),
        ) { reply ->
            store(stored.copy(status = if (reply != null && reply.get("error_code") == null) Message.Status.Sent else Message.Status.Failure))
            // A null reply, or one carrying error_code, gives Failure. The status is applied to
            // the copy taken before the request, and saveReplies then stores any messages the
            // reply carries.
            saveReplies(reply, chatId)
        }
    }

    fun retrySendingMessage(chatId: String, messageId: String, onResult: (Boolean) -> Unit) {
        val message = repository.getMessage(chatId, messageId)
        val chat = LiveChatUtil.getChat(chatId)
        // onResult(false) when the message is gone, or when the chat is unknown or has no visitor
        // id.
        if (message == null || chat?.visitorid == null) return onResult(false)
        // The file and isLarge are not passed, so their defaults apply and the retry always goes
        // to the server.
        sendMessage(chat.convID, chatId, chat.visitorid, message.content, message.type, messageId, message.attachment, message.extras, message.respondedMessage)
        // true means the send was started; its outcome shows later as the message's status.
        onResult(true)
    }

    /** Stores the messages ("messages") of a server reply as messages of [chatId]. */
    private fun saveReplies(reply: JsonObject?, chatId: String) {
        // A reply without a messages array stores nothing.
        reply?.getAsJsonArray("messages")?.forEach {
            val json = it.asJsonObject
            // Matched by the server's id within this chat.
            val stored = repository.getMessage(chatId, json.get("id").asString)
            // A message stored from here (the question, a sent message) takes the server's sequence, which marks the chat's first message.
            if (stored != null) {
                if (stored.sequenceId == null) json.get("sequence")?.let { store(stored.copy(sequenceId = it.asLong)) }
                return@forEach
            }
            // A missing time gives 0 for both the server time and the client time.
            val time = json.get("time")?.asLong ?: 0L
            // New server messages are stored as Sent Text messages; isBot defaults to false, and
            // sequenceId stays null when the reply has no sequence.
            store(Message(
                chatId = chatId, type = Message.Type.Text, status = Message.Status.Sent, id = json.get("id").asString,
                uniqueID = json.get("id").asString, content = json.get("text")?.asString, serverTime = time, clientTime = time,
                sender = json.get("sender")?.asString, displayName = json.get("sender_name")?.asString,
                isBot = json.get("bot")?.asBoolean ?: false, sequenceId = json.get("sequence")?.asLong,
            ))
        }
    }

    /** Fetches the chat's messages before [startTime] (all when null) and its state, and stores them. */
    private fun fetchTranscript(conversationId: String?, visitorId: String?, chatId: String, startTime: Long?, type: MessageSyncType) {
        // A null reply ends the sync with no flags changed.
        LiveChatAdapter.request("messages/transcript", mapOf("convid" to conversationId, "visitorid" to visitorId, "chid" to chatId, "before" to startTime)) { reply ->
            reply ?: return@request
            saveReplies(reply, chatId)
            // The reply's chat state is handed on only after its messages are stored.
            com.zoho.livechat.android.api.applyChatReply(reply, chatId)
            // A missing more flag counts as no more history.
            val more = reply.get("more")?.asBoolean ?: false
            // With the chat's first message stored ChatFragment offers no load-more row, so a page that leaves a gap
            // above the stored messages is followed by the page before it.
            val oldest = reply.getAsJsonArray("messages")?.firstOrNull()?.asJsonObject
            // Read after saveReplies, so the sequences include this page.
            val stored = if (more) repository.getMessages(chatId).mapNotNull { it.sequenceId } else emptyList()
            // The first array entry is taken as the page's oldest. Example: after this page the
            // store holds 1 and 31..50, and the oldest is 31. 30 is missing and 1 is present, so
            // the page before 31's time is fetched. Paging stops when a page reaches 2 or the
            // server reports no more.
            if (more && 1L in stored && oldest?.get("sequence")?.asLong?.let { it - 1 !in stored } == true)
                // Recursing skips the flag updates below, so they are published once, for the last
                // page.
                return@request fetchTranscript(conversationId, visitorId, chatId, oldest.get("time").asLong, type)
            _messagesSyncDataStateFlow.value = MessagesSyncData(more)
            // isTopSyncCompleted is true only when the server reports no more history.
            _syncedMessageDataStateFlow.value = SyncedMessageData(isTopSyncCompleted = !more, isBottomSyncCompleted = true)
            refresh()
        }
    }

    /**
     * All three overloads only choose the start time and sync type for fetchTranscript. This one
     * starts from the newest messages with no before time, and uses Bottom when no type is given.
     */
    fun syncMessagesTranscript(
        conversationId: String?, visitorId: String?, chatId: String, rChatId: String?, isExternal: Boolean = false,
        fetchFromCache: Boolean = false, type: MessageSyncType? = null, messageSyncType: MessageSyncType = type ?: MessageSyncType.Bottom,
        isForceSyncNeeded: Boolean = false, isInitialSync: Boolean = false,
    ) = fetchTranscript(conversationId, visitorId, chatId, null, messageSyncType)

    /**
     * Pages before startTime as a Top sync.
     */
    fun syncMessagesTranscript(
        convId: String?, visitorId: String?, chatId: String, recentChatId: String?, startTime: Long?,
        canUpdateTopSyncStatus: Boolean, status: Boolean,
    ) = fetchTranscript(convId, visitorId, chatId, startTime, MessageSyncType.Top)

    /**
     * Pages before chatsince with the caller's sync type.
     */
    fun syncMessagesTranscript(
        convId: String?, visitorId: String?, chatId: String, recentChatId: String?, chatsince: Long, ended: Boolean, type: MessageSyncType,
    ) = fetchTranscript(convId, visitorId, chatId, chatsince, type)

    /** Tells the server that the visitor read the messages up to [messageUniqueId]. */
    fun readMessage(visitorId: String, messageUniqueId: String) =
        LiveChatAdapter.request("message/read", mapOf("visitorid" to visitorId, "message_id" to messageUniqueId))

    fun sendLog(visitorId: String, conversationId: String?, chatId: String, logs: List<String>) =
        LiveChatAdapter.request("log", mapOf("visitorid" to visitorId, "convid" to conversationId, "chid" to chatId, "logs" to logs))

    /**
     * Starts the conversation on the server with the chat's question. The server's reply names the
     * chat ("chid", "visitorid", ...), which replaces the placeholder chat id.
     */
    fun startNewConversation(
        conversationId: String, chatId: String, departmentId: String, status: Int, attenderEmail: String?, attenderId: String?, isBot: Boolean,
    ) {
        // Read from the placeholder chat before the request; with no question, null content and a
        // null id are sent.
        val question = getQuestion(chatId)
        // Marks the request as in flight; every path through the callback below clears the mark.
        SalesIQCache.setOnGoingAddVisitRequestId(conversationId)
        LiveChatAdapter.request(
            "conversation/start",
            mapOf("convid" to conversationId, "chid" to chatId, "deptid" to departmentId, "question" to question?.content, "question_id" to question?.id,
                "annonid" to LiveChatUtil.getAnnonID(), "name" to LiveChatUtil.getVisitorName(), "attender_email" to attenderEmail, "attender_id" to attenderId),
        ) { reply ->
            val chat = LiveChatUtil.getChatFromConvID(conversationId) ?: return@request SalesIQCache.clearOnGoingAddVisitRequestId()
            // A reply with no chat object counts as failure: the mark is cleared and the question,
            // if there is one, is set to Failure.
            val json = reply?.getAsJsonObject("chat")
            if (json == null) {
                SalesIQCache.clearOnGoingAddVisitRequestId()
                question?.let { updateMessageStatus(chatId, it.id, Message.Status.Failure) }
                return@request
            }
            val newChatId = json.get("chid").asString
            // Each message is deleted under the placeholder id and saved again as Sent under the
            // new id; this goes through the repository directly, so nothing is published until the
            // refresh below.
            repository.getMessages(chatId).forEach { repository.delete(chatId, it.id); repository.save(it.copy(chatId = newChatId, status = Message.Status.Sent)) }
            chat.chid = newChatId
            chat.visitorid = json.get("visitorid")?.asString
            chat.rchatid = json.get("rchatid")?.asString
            // A missing status gives 2.
            chat.status = json.get("status")?.asInt ?: 2
            json.get("attender")?.let { chat.attenderName = it.asString }
            json.get("queue_position")?.let { chat.queuePosition = it.asInt }
            json.get("queue_start_time")?.let { chat.queueStartTime = it.asLong }
            json.get("queue_end_time")?.let { chat.queueEndTime = it.asInt }
            // A chat that waits with no queue place waits for the visitor's waiting time from now on.
            if (chat.status == 1 && chat.queuePosition <= 0 && LiveChatUtil.getEmbedWaitingTime() > 0) chat.waitingTimerStartTime = LDChatConfig.getServerTime()
            // The chat row is saved before the in-flight mark is cleared.
            CursorUtility.syncConversation(chat)
            SalesIQCache.clearOnGoingAddVisitRequestId()
            // Must be set before saveReplies and refresh, so the messages stored under newChatId
            // are the ones that get published.
            this.chatId = newChatId
            saveReplies(reply, newChatId)
            refresh()
            // Broadcast only after the store and chatId are updated, so receivers read the new
            // chat.
            LiveChatAdapter.broadcast("refreshchat", "chid" to newChatId, "conversation_id" to conversationId, "StartWaitingTimer" to true)
        }
    }

    /** Leaves the question for the department's operators to answer later, as a missed chat. */
    fun leaveAsMissedConversation(chatId: String, conversationId: String, departmentId: String, question: String?, pageTitle: String?) {
        LiveChatAdapter.request(
            "conversation/missed",
            mapOf("chid" to chatId, "convid" to conversationId, "deptid" to departmentId, "question" to question, "page_title" to pageTitle),
        ) { reply ->
            val chat = LiveChatUtil.getChatFromConvID(conversationId) ?: return@request SalesIQCache.clearOnGoingAddVisitRequestId()
            // A reply without a status leaves the chat unsaved and sends no broadcast; a missing
            // chat only clears the in-flight mark.
            chat.status = reply?.getAsJsonObject("chat")?.get("status")?.asInt ?: return@request
            CursorUtility.syncConversation(chat)
            LiveChatAdapter.broadcast("refreshchat", "chid" to chat.chid)
        }
    }
}
