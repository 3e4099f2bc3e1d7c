/*
 * Builds the image viewer's list from one chat's stored messages. loadMessages reads the
 * repository on the IO dispatcher, keeps the Image messages and reverses the repository's order.
 * It maps each message to an ImageItem and replaces the whole flow value.
 */
package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/** The images of one chat, oldest first, for the image viewer. */
internal class ImageViewerViewModel : ViewModel() {
    /**
     * file is a File built from the attachment url used as a path; it is null when there is no
     * attachment or url.
     */
    data class ImageItem(val imageId: String, val fileName: String?, val time: Long, val name: String?, val file: File?)

    private val _messagesFlow = MutableStateFlow<List<ImageItem>>(emptyList())
    val messagesFlow: StateFlow<List<ImageItem>> = _messagesFlow

    fun loadMessages(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Needs MobilistenInitProvider's application; the !! throws when there is none.
            val repository = MessagesRepository.getInstance(MobilistenInitProvider.application()!!)
            _messagesFlow.value = repository.getMessages(chatId).filter { it.type == Message.Type.Image }.reversed().map {
                ImageItem(it.id, it.attachment?.fileName, it.serverTime, it.displayName, it.attachment?.url?.let(::File))
            }
        }
    }
}
