package com.zoho.livechat.android.modules.messages.ui

import android.content.res.Configuration
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import java.util.Locale
import java.util.UUID

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
    ChatWaitingTimerListener {
    private var conversationId: String? = null
    lateinit var chatViewModel: ChatViewModel
    private var salesIQChat: SalesIQChat? = null
    private var handler: Handler? = null

    private fun sendFormMessage(enteredTextMessage: String, insertMessage: Boolean, messageId: Long?) {
        // A supplied messageId doubles as the message time, so a resend reuses the original
        // timestamp instead of taking a new server time.
        val messageTimeInMillis = messageId ?: LDChatConfig.getServerTime()
        if (insertMessage) {
            val message = MessagesUtil.getNewMessageInstance(
                salesIQChat,
                enteredTextMessage,
                messageTimeInMillis,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null,
                Message.Type.Text,
                Message.Status.Sending
            )
            // When no message instance is built, nothing is inserted locally, but the form answer
            // is still sent below.
            message?.let { chatViewModel.addMessageAsync(it) }
        }
        val currentFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        // Only an input card of name, email or phone type also stores the answer on the visitor,
        // matched case-insensitively; any other type is just sent.
        if (currentFormMessage != null && currentFormMessage.meta?.inputCard != null) {
            val inputCardType = currentFormMessage.meta.inputCard.type
            when {
                inputCardType.equals("visitor_name", true) -> {

                    ZohoLiveChat.Visitor.setName(enteredTextMessage)
                }
                inputCardType.equals("visitor_email", true) -> {

                    ZohoLiveChat.Visitor.setEmail(enteredTextMessage)
                }
                inputCardType.equals("visitor_phone", true) -> {

                    ZohoLiveChat.Visitor.setContactNumber(enteredTextMessage)
                }
            }
        }
        updateQueueLayout()
        // The same time value, as a string, goes to the server, tying this request to the message
        // inserted above.
        val sendFormMessageAPI = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), enteredTextMessage, messageTimeInMillis.toString())
        sendFormMessageAPI.setFormMessageAPIListener(this)
        sendFormMessageAPI.start()
    }

    private fun sendReopenQuestion(enteredMessage: String): Long {
        val messageTimeInMillis = LDChatConfig.getServerTime()
        val reopenQuestionMessage = MessagesUtil.getNewMessageInstance(
            salesIQChat,
            enteredMessage,
            messageTimeInMillis,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            null,
            Message.Type.ReopenQuestion,
            Message.Status.Sending
        )
        reopenQuestionMessage?.let { chatViewModel.addMessageAsync(it) }
        // The time is returned so the caller can refer to the inserted reopen question.
        return messageTimeInMillis
    }

    private fun startChatWithQuestion(message: String) {
        val newConversationId = UUID.randomUUID().toString()
        conversationId = newConversationId
        // "temp_chid" is a placeholder chat id used for the new conversation.
        chatViewModel.setAndRefreshCurrentConversationData(newConversationId, "temp_chid")
        val now = LDChatConfig.getServerTime()
        val chat = SalesIQChat(newConversationId, "temp_chid", null, now, 1)
        chat.question = message
        var welcome: String? = null
        val currentFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        val currentPrechatForm = SalesIQCache.getSalesIQForm()
        if (currentFormMessage != null) {
            welcome = currentFormMessage.dname
            // A blank or missing display name falls back to the default introduction string.
            if (welcome == null || welcome.trim { it <= ' ' }.isEmpty()) welcome = getString(R.string.livechat_messages_prechatform_introduction_name)
        } else if (currentPrechatForm != null) {
            welcome = currentPrechatForm.dname
            if (welcome == null || welcome.trim { it <= ' ' }.isEmpty()) welcome = getString(R.string.livechat_messages_prechatform_introduction_name)
        }
        // The last message time is refreshed before each sync of the conversation.
        chat.lastmsgtime = LDChatConfig.getServerTime()
        CursorUtility.syncConversation(chat)
        // Falls back to the "trigger_temp_chid" chat when no chat is stored under "temp_chid".
        salesIQChat = LiveChatUtil.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        val questionMessage = Message.newInstance(
            chat.convID,
            chat.visitorid,
            chat.chid,
            Message.Type.Question,
            Message.Status.Sending,
            chat.time,
            LiveChatUtil.getString(chat.time),
            message,
            chat.time,
            chat.time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )
        // Without form fields, or with a single department, the chat goes straight to the first
        // valid department and the question is sent without showing the form.
        if (SalesIQCache.isNoFormFields() || LiveChatUtil.hasOnlySingleDepartment(currentFormMessage) || LiveChatUtil.hasOnlySingleDepartment(currentPrechatForm)) {
            chatViewModel.addMessageAsync(questionMessage)
            SalesIQCache.setNoFormFields(false)
            val departments = DepartmentsUtil.getValidDepartments(false, null)
            val department = departments[0]
            chat.deptid = department.id
            chat.departmentName = department.name
            if (SalesIQCache.isNoFormFields()) chat.attenderName = welcome
            chat.lastmsgtime = LDChatConfig.getServerTime()
            CursorUtility.syncConversation(chat)
            salesIQChat = LiveChatUtil.getChat("temp_chid")
            // insertMessage is false because the question message was already added above.
            sendQuestionWithConsent(
                chat = chat,
                question = chatViewModel.getQuestionBlocking(chat.chid),
                insertMessage = false
            )
        } else {
            // Stored synchronously and already marked Sent so the question is in place before the
            // form intro message added next.
            chatViewModel.addMessageBlocking(questionMessage.copy(status = Message.Status.Sent))
            addFormIntroMessage(false)
        }
    }

    private fun sendMessageToChat(chat: SalesIQChat?, message: Message) {
        // Sending needs both a chat id and a visitor id; without either the message is silently
        // not sent.
        if (chat?.chid == null) return
        if (chat.visitorid == null) return
        chatViewModel.sendMessage(
            chat.convID,
            chat.chid,
            chat.visitorid,
            message.message,
            message.messageType,
            message.id,
            message.attachment,
            message.extras,
            message.respondedMessage
        )
    }

    private fun applyLocale() {
        // Locale failures are only logged, so the screen still opens in the current language.
        runCatching {
            val languageCode = LiveChatUtil.getLanguage()
            if (languageCode != null && languageCode.trim { it <= ' ' }.isNotEmpty()) {
                val locale = when {
                    // "zh_TW" is split into language and region, since Locale("zh_TW") would not
                    // set the region.
                    languageCode.equals("zh_TW", true) || languageCode.equals("zh_tw", true) -> Locale("zh", "TW")
                    // Android resources use the legacy code "in" for Indonesian.
                    languageCode.equals("id", true) -> Locale("in")
                    else -> Locale(languageCode)
                }
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                resources.updateConfiguration(config, null)
            }
        }.onFailure { LiveChatUtil.log(it) }
    }

}
