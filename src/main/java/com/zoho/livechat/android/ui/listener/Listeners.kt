package com.zoho.livechat.android.ui.listener

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

/** Taps on the rows of the message list. */
interface MessagesItemClickListener {
    fun onImageClick(imageView: ImageView, message: Message)
    fun onFileClick(file: File)
    fun onMessageLongClick(message: Message)
    fun onMessageFailedIconClick(message: Message, position: Int)
    fun onRetry(chatId: String, messageId: String)
    fun onCancelIconClick(chatId: String, messageId: String)
    fun onLoadMoreClick(message: Message)
    fun onBotCardImageClick(message: Message)
    fun onCarouselBotCardImageClick(message: Message, position: Int)
    fun onReopenClick(chatId: String, message: String, questionId: String)
    fun onEmailTranscriptClick()
    fun onRequestLog()
}

/** Answers given through the widgets inside messages: suggestions, departments, forms. */
interface MessagesWidgetListener {
    fun doSendMessage(message: String, type: Message.Type?, value: Any?, script: String?)
    fun onSuggestionClick(message: String, type: Message.Type?, value: String?, subValue: String?)
    fun onCampaignSuggestionSelection(text: String, selection: Boolean)
    fun onDepartmentSelection(department: Department)
    fun onFormMessageSkip()
    fun onInlineForm()
}

/** Results of the form messages sent by SendFormMessageAPI. */
interface FormMessageAPIListener {
    fun onFormComplete(chatId: String)
    fun onFormDepartmentSelected(department: Department, chatId: String)

    /** Opens [url] in the browser; [color] is the toolbar colour that a custom tab would take. */
    fun launchBrowserView(url: String, color: Int) {
        MobilistenInitProvider.application()?.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

interface EndChatTimerListener {
    fun onTick(time: Int)
    fun onFinish()
}

interface QueueTimerListener {
    fun onQueueTick(time: Long)
    fun onQueueFinish()
}

interface ChatWaitingTimerListener {
    fun onWaitingTimerTick(time: Long)
    fun onWaitingTimerFinish()
}
