/*
 * Declares the conversation operations a repository must provide, each returning its outcome
 * wrapped in a SalesIQResult. Suspending members must be called from a coroutine, while the plain
 * ones can be called from any thread directly.
 */
package com.zoho.livechat.android.modules.conversations.data.repository

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase

internal interface BaseConversationsRepository {
    /**
     * The optional chatId callback takes a String and defaults to null, so callers may leave it
     * out.
     */
    suspend fun startConversation(
        acknowledgementKey: String,
        departmentId: String,
        isTriggeredChat: Boolean,
        isBot: Boolean,
        pageTitle: String?,
        attenderEmail: String?,
        attenderId: String?,
        chatId: ((String) -> Unit)? = null
    ): SalesIQResult<Unit>

    suspend fun updateConversation(chatId: String, unreadCount: Int?): SalesIQResult<Unit>
    suspend fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        pageTitle: String?
    ): SalesIQResult<LeaveMessageResponse>

    suspend fun joinConversation(chatId: String, conversationId: String): SalesIQResult<Unit>
    /**
     * Not a suspend function, so it can be called without a coroutine, like getFlowMessage and
     * clearCachedJoinedConversationIds.
     */
    fun loadDraftWithAvailableInputData(chatId: String): SalesIQResult<Unit>
    /**
     * ConversationsUtil.clearConversationsExcept sends its broadcast only when this Boolean result
     * is true.
     */
    suspend fun clearConversationsExcept(availableConversationIds: List<String>): SalesIQResult<Boolean>
    fun getFlowMessage(
        chatId: String,
        type: GetFlowMessageUseCase.Type
    ): SalesIQResult<String?>

    fun clearCachedJoinedConversationIds(): SalesIQResult<Unit>
}
