package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.net.Uri
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    var salesIQChat: SalesIQChat? = null
    private var attachmentUri: Uri? = null
    private var recordAudio: Boolean = false
    private var isAutoScrollEnabled = false

    internal lateinit var chatViewHolder: ChatViewHolder
    lateinit var chatViewModel: ChatViewModel

    /**
     * Sets the input bar, the reopen option and the advertise badge from the chat status, the
     * audio-recording flag and whether input is blocked.
     */
    fun handleBottomView(){
        // Chats with status 4 or 3 hide the input bar and may offer the reopen option
        if ((salesIQChat.isNotNull() && (salesIQChat?.status == 4 || salesIQChat?.status == 3))) {
            // For status 4 or 3 the input bar is hidden only when auto-scroll is enabled.
            // Otherwise its visibility is left as it was.
            if(isAutoScrollEnabled) {
                chatViewHolder.bottomLayout.visibility = View.GONE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
            }
            if (LiveChatUtil.isReopenEnabled() && !LiveChatUtil.checkMultipleChatRestriction() && isAutoScrollEnabled) {
                chatViewHolder.reopenGroup.visibility = View.VISIBLE
                chatViewHolder.reopenChatButtonText.setOnClickListener {
                    this@ChatFragment.onReopenClicked(this@ChatFragment,it)
                }
            } else {
                chatViewHolder.reopenGroup.visibility = View.GONE
            }
        } else {
            chatViewHolder.reopenGroup.visibility = View.GONE
            // While audio is being recorded the layout visibilities are not touched, so the
            // recording view stays as it is.
            if (!recordAudio) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.inputParentLayout.visibility = View.VISIBLE
            }
            if (isInputBlocked()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                chatViewHolder.inputParentLayout.alpha = 0.38f
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.isEnabled = false
                updateSendButton(true)
                // A chat must exist whenever input is blocked, because a null chat throws here.
                val convId = salesIQChat!!.convID
                chatViewModel.getLastOperatorMessage(convId) { message ->
                    if (message?.meta.isNotNull()) {
                        val action = message?.meta?.action
                        // The draft is saved before the field is cleared, so the typed text is
                        // captured first. The hint then says a bot action is pending.
                        if ("pending".equals(action, ignoreCase = true)) {
                            saveDraftMessage()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(R.string.livechat_bot_action_pending_wait)
                        } else {
                            val inputCard = message?.meta?.inputCard
                            if (inputCard.isNotNull()) {
                                val inputCardType = inputCard?.type
                                if (inputCardType.isNotNull()) {
                                    saveDraftMessage()
                                    chatViewHolder.msgEditText.setText("")
                                    chatViewHolder.msgEditText.setHint(R.string.livechat_bot_input_hint)
                                }
                            }
                        }
                    }
                    // This runs again inside the callback because text and hint change after the
                    // lookup. The call below only covers the state before the lookup returns.
                    updateActionButton()
                }
            } else {
                // Even when input is not blocked, a waiting trigger chat that has a bot id keeps
                // the field disabled and dimmed.
                val triggerChat = ConversationsUtil.getCurrentTriggerWaitingChat()
                if (triggerChat?.getBotId() == null) {
                    chatViewHolder.inputParentLayout.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                } else {
                    chatViewHolder.msgEditText.isEnabled = false
                    chatViewHolder.inputParentLayout.alpha = 0.38f
                }
                chatViewHolder.msgEditText.addTextChangedListener(this)
                if (salesIQChat.isNotNull() && salesIQChat?.status != 4) {
                    val msg = salesIQChat?.draft
                    // Only a non-empty draft is restored. A null or empty draft leaves the current
                    // text in place.
                    if (msg.isNullOrEmpty().not()) {
                        setMessageText(chatViewHolder.msgEditText, salesIQChat?.draft)
                    }
                }
                chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                updateSendButton(false)
            }
            updateActionButton()
        }
        // The badge shows for any chat except status 4 or 3, and also when there is no chat. Each
        // case gets a different click handler.
        if (salesIQChat.isNotNull() && salesIQChat?.status != 4 && salesIQChat?.status != 3 && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener {
                this@ChatFragment.onMobilistenLinkClicked(it)
            }
            if(chatViewHolder.chatRecyclerView.isNotNull()){
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }
        } else if(salesIQChat == null && LiveChatUtil.canShowAdvertiseBadge()) {
            chatViewHolder.advertiseBadgeParent.visibility = View.VISIBLE
            chatViewHolder.advertiseBadgeLayout.setOnClickListener {
                this@ChatFragment.onMobilistenLinkTapped(it)
            }
            if(chatViewHolder.chatRecyclerView.isNotNull()){
                chatViewHolder.chatRecyclerView.scrollToPosition(0)
            }
        } else {
            chatViewHolder.advertiseBadgeParent.visibility = View.GONE
        }
    }

    companion object {
        /**
         * getButton returns null until the dialog is shown, so this must be called after show().
         */
        private fun tintDialogButtons(dialog : AlertDialog, fragment: ChatFragment,  it : DialogInterface) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(fragment.context, R.attr.colorAccent))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(fragment.context, R.attr.colorAccent))
        }
    }
}
