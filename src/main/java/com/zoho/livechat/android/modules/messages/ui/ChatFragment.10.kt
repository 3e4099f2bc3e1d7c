package com.zoho.livechat.android.modules.messages.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    internal lateinit var chatViewHolder: ChatViewHolder

    lateinit var chatViewModel: ChatViewModel
    internal var chat: SalesIQChat? = null

    private var actionBar: ActionBar? = null
    private var handler: Handler? = null
    private var pollingJob: Job? = null
    private var endChatTimer: EndChatTimer? = null
    private var queueTimer: QueueTimer? = null
    private var attachmentUri: Uri? = null
    private var recordStartTime: Long = 0L

    private var isAutoScrollEnabled: Boolean = false

    private val containsTrigger: Boolean
        get() = ConversationsUtil.currentTriggerWaitingChat != null || ConversationsUtil.globalTriggerWaitingChat != null

    /**
     * When only one of the current or global trigger-waiting chats is set, it is copied to the
     * other so both refer to the same chat before the timeout starts.
     */
    private suspend fun waitForTriggerIfNeeded() {
        if (containsTrigger) {
            if (ConversationsUtil.currentTriggerWaitingChat == null) {
                ConversationsUtil.currentTriggerWaitingChat = ConversationsUtil.globalTriggerWaitingChat
            } else if (ConversationsUtil.globalTriggerWaitingChat == null) {
                ConversationsUtil.globalTriggerWaitingChat = ConversationsUtil.currentTriggerWaitingChat
            }
            MobilistenCoroutine.Trigger.botTriggerTypingJob = lifecycleScope.launch { }

            // If the trigger does not respond within 5 seconds, log it and re-enable the input
            pollingJob = lifecycleScope.launch {
                delay(5000)
                chatViewModel.logDebugInfo(
                    "type" to "bot_trigger_waiting_timed_out",
                    "bot_id" to ConversationsUtil.currentTriggerWaitingChat?.botId,
                    "bot_name" to ConversationsUtil.currentTriggerWaitingChat?.botName,
                )

                ConversationsUtil.currentTriggerWaitingChat?.botId?.let {
                    UTSUtil.updateBotTriggeredActionsList(it, UTSUtil.ActionState.Delayed, UTSUtil.getCustomActions(it))
                }

                chatViewHolder.msgEditText?.isEnabled = true
                chatViewHolder.inputParentLayout.alpha = 1.0f
            }

            // A null cause means the 5 second delay ran to the end, so the toast shows only on
            // timeout, not on cancellation. Either way the current trigger-waiting chat is
            // cleared.
            pollingJob?.invokeOnCompletion { cause ->
                if (cause == null) {
                    ConversationsUtil.currentTriggerWaitingChat?.botId?.let {
                        MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, Toast.LENGTH_SHORT)
                    }
                }
                ConversationsUtil.currentTriggerWaitingChat = null
                // With no chat yet, the adapter is given an empty list instead of waiting for
                // messages.
                if (chat == null) {
                    loadMessagesToAdapter(listOf(), false)
                }
            }
            if (chat == null) {
                loadMessagesToAdapter(listOf(), false)
            }

        } else {
            // With no trigger waiting, a "bot_id" argument alone is enough to load the triggered
            // chat.
            arguments?.let {
                if (it.getString("bot_id") != null) {
                    loadTriggeredChat()
                }
            }
        }
    }

    private fun onReopenClicked(v: View) {
        isAutoScrollEnabled = false
        // A connection is started only when the adapter is not already connected.
        if (LiveChatAdapter.getStatus() !== LiveChatAdapter.Status.CONNECTED) {
            LDChatConfig.connectToWMS()
        }
        chatViewHolder.reopenGroup.visibility = View.GONE
        actionBar?.setTitle(R.string.livechat_messages_title)
        chatViewHolder.bottomLayout.visibility = View.VISIBLE
        chatViewHolder.inputParentLayout.visibility = View.VISIBLE
        chatViewHolder.inputParentLayout.alpha = 1f
        chatViewHolder.msgEditText.isEnabled = true
        chatViewHolder.msgEditText.addTextChangedListener(this)
        chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
        updateSendButton(true)
        updateActionButton()
        chatViewHolder.msgEditText.requestFocus()
        LiveChatUtil.showKeyboard(chatViewHolder.msgEditText)
    }

    private fun onDialogDismissed(dialogInterface: DialogInterface) {
        // Dismissing the dialog is handled as a cancelled result for request code 305, so it takes
        // the same path as a cancelled activity result.
        onActivityResult(305, Activity.RESULT_CANCELED, null)
    }

    private fun onMobilistenLinkClicked(v: View) {
        LiveChatUtil.openUrl("https://mobilisten.io/")
    }

    private fun onFilePicked(fileName: String, uri: Uri) {

    }

    private fun onMobilistenLinkTapped(v: View) {
        LiveChatUtil.openUrl("https://mobilisten.io/")
    }

    fun openFilePicker() {
        lifecycleScope.launch {
            val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
            fileIntent.type = "*/*"
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                withContext(Dispatchers.IO) {
                    startFilePicker(fileIntent)
                }
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun refreshChatUI() {
        // Keeps the current live flag but binds it to the chat id, or to "temp_chid" while no chat
        // exists.
        DeviceConfig.setChatUILive(DeviceConfig.getChatUILive(), if (chat != null) chat?.chid else "temp_chid")
        handleBottomView()
        updateQueueLayout()
        updateActionButton()
        setTitle()
        updateOfflineMessageView()
        updateChatUI()
    }

    internal fun readMessageInServerIfPossible() {
        // Runs in the application scope, so the read request is not cancelled when this fragment's
        // lifecycle ends.
        MobilistenCoroutine.applicationScope.launch {
            val message = chatViewModel.messagesStateFlow.value?.firstOrNull {
                // Picks the first unread, non-bot message that is not from this visitor and whose
                // uniqueID contains "_". Messages without such an ID are never marked read here.
                it?.sender != LiveChatUtil.getAnnonID() && it?.isRead != true && it != null && !it.isBot && it.uniqueID != null && it.uniqueID.contains("_")
            }
            // The read is sent only when status is 2, a visitor id is present and the chat UI is
            // live.
            if (message != null && chat?.status == 2 && chat?.visitorid != null && DeviceConfig.getChatUILive())
                chatViewModel.readMessage(chat?.visitorid!!, message.uniqueID)
        }
    }
}
