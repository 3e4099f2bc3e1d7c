/*
 * Passes through to the repository: getAsList returns MessagesRepository.getLastMessages()
 * unchanged, adding no filtering or threading.
 */
package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository

internal class GetLastMessageUseCase(private val messagesRepository: MessagesRepository) {
    fun getAsList() = messagesRepository.getLastMessages()
}
