/*
 * Thin wrappers that each forward one call to the conversations repository and pass its result
 * through unchanged. Only GetFlowMessageUseCase is public, but its constructor and invoke stay
 * internal, so outside code can name its Type enum but cannot call it.
 */
package com.zoho.livechat.android.modules.conversations.domain.usecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository

internal class LoadDraftMessageIntoConversationFromFormsUseCase(private val repository: ConversationsRepository) {
    operator fun invoke(chatId: String) = repository.loadDraftWithAvailableInputData(chatId)
}

internal class JoinConversationUseCase(private val repository: ConversationsRepository) {
    operator fun invoke(chatId: String, conversationId: String) = repository.joinConversation(chatId, conversationId)
}

internal class ClearCachedJoinedConversationIdsUseCase(private val repository: ConversationsRepository) {
    operator fun invoke() = repository.clearCachedJoinedConversationIds()
}

internal class ClearConversationsUseCases(private val repository: ConversationsRepository) {
    fun except(availableIds: List<String>) = repository.clearConversationsExcept(availableIds)
}

class GetFlowMessageUseCase internal constructor(private val repository: ConversationsRepository) {
    /**
     * Each constant's name becomes part of a preference key, so renaming a constant changes which
     * stored text is read.
     */
    enum class Type { WaitingMessage, EndMessage }

    internal operator fun invoke(chatId: String, type: Type) = repository.getFlowMessage(chatId, type)
}
