package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.constants.SalesIQConstants
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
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
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener,
    View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
    ChatWaitingTimerListener {

    lateinit var chatViewHolder: ChatViewHolder
    var layoutManager: LinearLayoutManager? = null
    lateinit var chatViewModel: ChatViewModel
    var messagesAdapter: MessagesAdapter? = null
    var salesIQChat: SalesIQChat? = null
    private var handler: Handler? = null
    var endChatTimer: EndChatTimer? = null
    var queueTimer: QueueTimer? = null
    private var isPendingQuestionSent: Boolean = false

    private var audioRecorder: WavAudioRecorder? = null
    private var recordStartTime: Long = 0L
    private var messagesScrollListener: MessagesScrollListener = MessagesScrollListener()

    private suspend fun initializeRecyclerView(selectedScreenConvId: String?, selectedScreenChid: String?) {
        // Orientation 1 is vertical, and the layout is reversed so the list fills from the bottom.
        // The adapter is given the same reverseLayout flag so both agree on item order.
        layoutManager = LinearLayoutManager(activity, 1, true).apply {
            // Starts with an empty list and whatever salesIQChat holds now, because the chat is
            // only loaded further down on the IO dispatcher.
            messagesAdapter = MessagesAdapter(emptyList(), salesIQChat, reverseLayout, this@ChatFragment)
            messagesAdapter?.setWidgetListener(this@ChatFragment)
        }
        chatViewHolder.chatRecyclerView.layoutManager = layoutManager
        chatViewHolder.chatRecyclerView.adapter = messagesAdapter
        chatViewHolder.chatRecyclerView.addOnScrollListener(messagesScrollListener)
        withContext(Dispatchers.IO) {
            // A conversation ID takes precedence over the chat ID when both are supplied.
            salesIQChat = if (selectedScreenConvId.isNotNull()) {
                LiveChatUtil.getChatFromConvID(selectedScreenConvId)
            } else {
                LiveChatUtil.getChat(selectedScreenChid)
            }
            // A transcript sync runs only for a chat with a visitor ID or with status 7, and
            // status 7 also forces it. salesIQChat is non-null whenever this branch runs, since
            // both conditions read through it.
            if (salesIQChat?.visitorid.isNotNull() || salesIQChat?.status == 7) {
                chatViewModel.syncMessagesTranscript(
                    salesIQChat?.convID,
                    salesIQChat?.visitorid,
                    salesIQChat!!.chid,
                    salesIQChat?.rchatid,
                    messageSyncType = ChatViewModel.MessageSyncType.Bottom,
                    isForceSyncNeeded = salesIQChat?.status == 7,
                    isInitialSync = true
                )
                // Set only when a sync was requested. It stays false when no chat was found.
                isPendingQuestionSent = true
            }
        }
        // Runs back on the calling context after the IO block, and only when a chat was found.
        salesIQChat?.apply {
            chatViewModel.setAndRefreshCurrentConversationData(convID, chid)
        }
    }

    private fun showConversationDeletedDialog(status: Int, chatFragment: ChatFragment) {
        var dialogMessage = ""
        var dialogButtonText = ""
        // Only an invalid conversation ID produces a dialog. Any other status leaves both strings
        // empty, and the check below then shows nothing.
        if (status == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code) {
            dialogMessage = chatFragment.getString(R.string.mobilisten_conversation_deleted)
            dialogButtonText = chatFragment.getString(R.string.mobilisten_common_okay)
            chatFragment.salesIQChat?.status = 4
        }

        if (dialogMessage.isNotEmpty() && dialogButtonText.isNotEmpty()) {
            if (chatFragment.view.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatFragment.view)
            }
            // Tapping the button and dismissing the dialog both end the activity.
            chatFragment.showTextDialog(dialogMessage, dialogButtonText, { dialog, which ->
                finishActivity(chatFragment, dialog, which)
            }, { dialog ->
                finishActivityOnDismiss(chatFragment, dialog)
            })
        }
    }

    /**
     * Applies the theme's accent colour to the dialog's negative and positive buttons.
     */
    private fun applyDialogButtonColors(
        dialog: AlertDialog,
        chatFragment: ChatFragment,
        dialogInterface: DialogInterface
    ) {
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeButton.setTextColor(
            ResourceUtil.getColorAttribute(
                chatFragment.context,
                R.attr.colorAccent
            )
        )
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setTextColor(
            ResourceUtil.getColorAttribute(
                chatFragment.context,
                R.attr.colorAccent
            )
        )
    }

    private fun isMessageEmpty(): Boolean {
        val message = chatViewHolder.msgEditText.text.toString()
        var startIndex = 0
        var lastIndex = message.length - 1
        var proceed = true

        // Skips characters up to ' ' at both ends of the text
        while (startIndex <= lastIndex) {
            // Trimming first advances the start index; after the first visible character it
            // switches to pulling the end index back.
            val actualIndex = if (!proceed) lastIndex else startIndex
            // Any character up to and including ' ' counts as blank, so control characters such as
            // tabs and newlines are trimmed too.
            val isSpace = message[actualIndex] <= ' '

            if (proceed) {
                if (isSpace) startIndex++
                else proceed = false
            } else {
                if (isSpace) lastIndex--
                else break
            }
        }
        // For "  " the start index reaches 2 and the last index is 1, so the range is (2, 2) and
        // the result is empty. For "" the range is (0, 0).
        return message.subSequence(
            startIndex,
            lastIndex + 1
        ).toString().isEmpty() // false when text is available
    }

    @Suppress("UNUSED_PARAMETER")
    private fun finishActivity(chatFragment: ChatFragment, dialog: DialogInterface, which: Int) {
        chatFragment.activity?.finish()
    }

    private fun checkChatConsentAndCallJoinProactive(chat: SalesIQChat, chatConsent: Int) {
        val sharedPreferences = DeviceConfig.getPreferences()
        // Missing preferences give null, which fails the check below and leads to refreshChat. A
        // missing key reads as false.
        val isAccepted = sharedPreferences?.getBoolean("chat_gdpr_consent", false)

        // The consent prompt appears only when consent is required and has not been stored as
        // accepted.
        if (chatConsent == 1 && isAccepted == false) {
            val alertDialog =
                activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

            val inflater = activity?.layoutInflater
            val dialogLayout = inflater?.inflate(R.layout.siq_dialog_textview, null)
            alertDialog?.setView(dialogLayout)

            alertDialog?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

            val chatConsentTextView = dialogLayout?.findViewById<TextView>(R.id.siq_dialog_textview)
            // Without LinkMovementMethod, the ClickableSpan below would not receive taps.
            chatConsentTextView?.movementMethod = LinkMovementMethod.getInstance()

            val chatConsentContent = getString(R.string.livechat_gdpr_chatconsent)
            val learnMoreText = getString(R.string.livechat_gdpr_learnmore)

            val chatPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()

            // Without a policy URL, only the plain consent text is shown, with no learn-more link.
            if (chatPolicyUrl.isNullOrEmpty()) {
                chatConsentTextView?.text = chatConsentContent
            } else {
                val consentSpannable =
                    SpannableString("$chatConsentContent $learnMoreText")
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(chatPolicyUrl)))
                    }
                }
                // The span skips the content and its joining space, so for content of length 10 it
                // covers index 11 to the end, which is the learn-more text.
                consentSpannable.setSpan(
                    clickableSpan,
                    chatConsentContent.length + 1,
                    consentSpannable.length,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                consentSpannable.setSpan(
                    ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                    chatConsentContent.length + 1,
                    consentSpannable.length,
                    SpannableString.SPAN_INCLUSIVE_EXCLUSIVE
                )
                chatConsentTextView?.text = consentSpannable
            }

            val chatFragment = this

            alertDialog?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { dialog, which ->
                onChatConfirmClick(chatFragment, chat, dialog, which)
            }

            alertDialog?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, which ->
                endWaitingChat(chat, chatFragment, dialog, which)
            }

            val dialog = alertDialog?.create()
            // Button styling waits for the show listener because AlertDialog creates its buttons
            // only when the dialog is shown.
            dialog?.setOnShowListener { dialogInterface ->
                onChatConsentDialogShown(dialog, chatFragment, dialogInterface)
            }
            dialog?.show()
        } else {
            // When no consent prompt is needed, the chat is refreshed straight away.
            refreshChat(chat)
        }
    }
}
