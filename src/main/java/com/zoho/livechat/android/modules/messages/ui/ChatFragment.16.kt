package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.text.equals

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
    ChatWaitingTimerListener {
    companion object

    lateinit var chatViewHolder: ChatViewHolder
    var layoutManager: LinearLayoutManager? = null
    var salesIQChat: SalesIQChat? = null

    var actionBar: ActionBar? = null
    private var inputText: String = ""
    private var isAutoScrollEnabled: Boolean = false

    var queueTimer: QueueTimer? = null
    var conversationId: String? = null

    private var handler: Handler? = null
    private var recordStartTime: Long = 0

    private fun sendTextMessage(enteredTextMessage: String) {
        if (!isAutoScrollEnabled) {
            isAutoScrollEnabled = true
        }
        inputText = ""
        // With no chat yet, a conversation is started under a random UUID and the placeholder
        // chid. When GDPR consent is required, it is only kept in memory as the current chat.
        // Otherwise it is synced to storage, and salesIQChat is not set here.
        if (salesIQChat == null) {
            val newConversationId = UUID.randomUUID().toString()
            conversationId = newConversationId
            chatViewModel.setAndRefreshCurrentConversationData(newConversationId, "temp_chid")
            val chat = SalesIQChat(
                newConversationId,
                "temp_chid",
                null,
                LDChatConfig.getServerTime().toLong(),
                1,
            ).apply {
                question = enteredTextMessage
                lastmsgtime = LDChatConfig.getServerTime().toLong()
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    salesIQChat = this
                } else {
                    CursorUtility.syncConversation(this)
                }
            }
            // This path, and statuses 7 and 6, fall through to the queue and bottom-view refresh
            // at the end. Every other branch returns before it.
            selectDepartmentAndStart(chat, enteredTextMessage, null)
        } else {
            when {
                salesIQChat?.status == 2 -> {
                    // Messages containing a card number ask whether to send them masked
                    if (LiveChatUtil.creditCardMaskEnabled() &&
                        LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)
                    ) {
                        val alertDialogBuilder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                        alertDialogBuilder?.setMessage(R.string.livechat_gdpr_creditcardmask)
                        alertDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok) { dialogInterface, which ->
                            onCreditCardMaskConfirmed(this, enteredTextMessage, dialogInterface, which)
                        }
                        alertDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel) { dialogInterface, which ->
                            onCreditCardMaskCancelled(this, enteredTextMessage, dialogInterface, which)
                        }
                        val dialog = alertDialogBuilder?.create()
                        dialog?.setOnShowListener { dialogInterface ->
                            onCreditCardMaskDialogShown(dialog, this, dialogInterface)
                        }
                        dialog?.show()
                        // Returning here leaves sending to the dialog buttons. Both buttons clear
                        // the input; the positive one sends the masked text and the negative one
                        // sends the text as typed.
                        return
                    }
                    sendTextQuestion(enteredTextMessage)
                    return
                }
                salesIQChat?.status == 7 -> {
                    chatViewHolder.msgEditText.setText("")
                    sendProactiveQuestion(enteredTextMessage)
                }
                salesIQChat?.status == 6 -> {
                    chatViewHolder.msgEditText.setText("")
                    sendQuestionMessage(enteredTextMessage)
                }
                salesIQChat?.status == 1 || salesIQChat?.status == 5 -> {
                    salesIQChat?.draft = ""
                    // Under required GDPR consent the conversation is not synced here, matching
                    // the in-memory handling of new chats.
                    if (!LiveChatUtil.requireChatGDPRConsent()) {
                        CursorUtility.syncConversation(salesIQChat)
                    }
                    val timeInMillis = LDChatConfig.getServerTime()
                    val chid = salesIQChat?.chid
                    // A question message is built only when the chat has a chid. Its message text
                    // also becomes the chat's question, which is null when no message was built.
                    val message: Message? = if (salesIQChat != null && chid != null) {
                        val convId = salesIQChat!!.convID
                        val visitorId = salesIQChat?.visitorid
                        val messageTime = LiveChatUtil.getString(timeInMillis)
                        Message.newInstance(
                            convId, visitorId, chid, Message.Type.Question, Message.Status.Sending, timeInMillis,
                            messageTime, enteredTextMessage, timeInMillis, timeInMillis,
                            LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName()
                        )
                    } else {
                        null
                    }
                    salesIQChat?.question = message?.message

                    // A placeholder chid ("temp_chid" or "trigger_temp_chid", case-insensitive)
                    // means no server chat exists yet, so the question goes through the consent
                    // path and the input box is left as typed. A null chid matches neither and
                    // falls to the else branch, where nothing is sent because the message is null.
                    if ((
                            salesIQChat?.chid.equals(
                                "temp_chid",
                                true,
                            ) ||
                                salesIQChat?.chid.equals("trigger_temp_chid", true)
                            )
                    ) {
                        sendQuestionWithConsent(salesIQChat, message, true)
                    } else {
                        chatViewHolder.msgEditText.setText("")
                        if (message != null) {
                            sendMessageToChat(salesIQChat, message)
                        }
                    }
                    return
                }
                // Reopening clears the attender details and sets status 1 before the sync, so the
                // stored record and the "refreshchat" broadcast reflect the reopened chat. Old
                // Feedback messages are deleted only when a chid is present.
                salesIQChat?.status == 4 || salesIQChat?.status == 3 -> {
                    actionBar?.setTitle(R.string.livechat_messages_title)
                    salesIQChat?.draft = ""
                    salesIQChat?.attenderName = ""
                    salesIQChat?.attenderEmail = ""
                    salesIQChat?.attenderid = ""
                    salesIQChat?.attenderImgkey = ""
                    chatViewHolder.msgEditText.setText("")
                    LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
                    val messageTime = sendReopenQuestion(enteredTextMessage)
                    salesIQChat?.lastmsgtime = messageTime
                    salesIQChat?.status = 1
                    CursorUtility.syncConversation(salesIQChat)
                    val intent = Intent("receivelivechat")
                    intent.putExtra("message", "refreshchat")
                    intent.putExtra("chid", salesIQChat?.chid)
                    // The broadcast is skipped when no application instance is available.
                    ZohoLiveChat.getApplicationManager()?.application?.let { application ->
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
                    }
                    salesIQChat?.chid?.let { chid ->
                        chatViewModel.deleteMessage(chid, Message.Type.Feedback)
                        onReopenClick(chid, enteredTextMessage, messageTime.toString())
                    }
                    return
                }
                else -> return
            }
        }
        updateQueueLayout()
        handleBottomView()
    }

    fun shareFile(
        stream: InputStream? = null,
        file: File? = null,
        mimetype: String?,
        size: Long,
        fileName: String?,
        messageTime: Long? = null,
        isVoiceNote: Boolean = false,
    ) {
        // The copy runs on the IO dispatcher in the fragment's lifecycleScope, so it is cancelled
        // with that lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            shareFileInternal(file, messageTime, stream, fileName, size, mimetype, isVoiceNote)
        }
    }

    private fun canShareFile(): Boolean {
        var canShareFile = DeviceConfig.isConnectedToInternet()
        if (canShareFile) {
            // The || binds looser than the && chain: sharing is allowed either when first-message
            // sharing is permitted, even with no chat, or when a chat exists whose status is not
            // 7, 6, 3 or 4.
            canShareFile =
                SalesIQCache.canAllowFileSharingAsFirstMessage() || salesIQChat.isNotNull() && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 3 && salesIQChat?.status != 4
            if (canShareFile) {
                canShareFile = !isInputBlocked()
            }

            // A form context started before a visitor id exists blocks sharing.
            if (canShareFile && salesIQChat?.visitorid.isNull() &&
                LiveChatUtil.isFormContextStarted()
            ) {
                canShareFile = false
            }
            // A chat still on the placeholder chid has no server conversation to attach files to.
            if (canShareFile && salesIQChat.isNotNull() && salesIQChat?.chid.equals("temp_chid", true)) {
                canShareFile = false
            }
            // While the first item of the message list is a typing indicator, sharing stays off.
            if (canShareFile && salesIQChat.isNotNull()) {
                val list = chatViewModel.messagesStateFlow.value
                val message = list?.firstOrNull()
                val isTyping = message?.isTyping == true
                canShareFile = !isTyping
            }
        }
        return canShareFile
    }

    private fun onCreditCardMaskConfirmed(
        fragment: ChatFragment,
        enteredTextMessage: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        fragment.chatViewHolder.msgEditText.setText("")
        fragment.sendRespondedQuestion(LiveChatUtil.getMaskedMessage(enteredTextMessage))
    }

    private fun isFileSharingEnabled(): Boolean {
        return canShareFile()
    }

    private fun onCreditCardMaskCancelled(
        fragment: ChatFragment,
        enteredTextMessage: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        fragment.chatViewHolder.msgEditText.setText("")
        fragment.sendRespondedQuestion(enteredTextMessage)
    }

    private fun isInputBlocked(): Boolean {
        var hideInput = false
        // Without a chat or a layout manager nothing is evaluated, and input is never reported
        // blocked.
        if (salesIQChat.isNotNull() && layoutManager.isNotNull()) {
            val message = chatViewModel.messagesStateFlow.value?.firstOrNull()
            if (message != null) {
                if (salesIQChat?.isBotAttender == true) {
                    hideInput = if (message.isInputCard) {
                        true
                    } else if (message.meta.isNotNull()) {
                        val action = message.meta?.action
                        if (action != null && action.equals("pending", true)) {
                            // A pending action hides the input for up to three minutes; handler message 0 is
                            // scheduled for when that time runs out
                            val elapsedTime = LDChatConfig.getServerTime() - message.serverTime
                            if (elapsedTime < 180000L) {
                                handler?.removeMessages(0)
                                // Only the remaining part of the three minutes is waited for. For
                                // example, a pending message 60000 ms old schedules message 0
                                // after 120000 ms, and removeMessages keeps at most one such
                                // wake-up queued.
                                handler?.sendEmptyMessageDelayed(0, 180000 - elapsedTime)
                                true
                            } else {
                                false
                            }
                        } else {
                            message.meta?.hideInput == true
                        }
                    } else {
                        false
                    }
                    // This runs after the meta-based result and can only turn hiding on. A
                    // department form or a wait_for_user_input step that forbids typing overrides
                    // any earlier false.
                    if (message.isDepartmentForm) {
                        hideInput = true
                    } else if (message.meta?.behaviour.isNotNull()) {
                        if (message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                            message.meta?.allowTyping == false
                        ) {
                            hideInput = true
                        }
                    }
                } else if (message.isDepartmentForm ||
                    message.meta.isNotNull() && message.meta?.hideInput == true
                ) {
                    // Non-bot chats hide input only for department forms, explicit hideInput, or a
                    // wait_for_user_input step that forbids typing.
                    hideInput = true
                } else if (message.meta?.behaviour.isNotNull()) {
                    hideInput = message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                        message.meta?.allowTyping == false
                }
            }
        }
        // A chat in status 3 or 4 never reports blocked input, whatever the newest message asks
        // for.
        if (hideInput) {
            if (!salesIQChat.isNotNull()) {
                return true
            }
            if (salesIQChat?.status != 4 && salesIQChat?.status != 3) {
                return true
            }
        }
        return false
    }
}
