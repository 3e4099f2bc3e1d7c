package com.zoho.livechat.android.modules.messages.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.zoho.livechat.android.R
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
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewHolder: ChatViewHolder
    var salesIQChat: SalesIQChat? = null
    private var handler: Handler? = null
    var queueTimer: QueueTimer? = null
    private var recordStartTime: Long = 0L

    private fun shouldSendTypingEvent(): Boolean {
        // Offline devices never send typing events, whatever the chat state.
        if (!DeviceConfig.isConnectedToInternet()) {
            return false
        }
        // With no chat yet, only the anonymous ID and non-blank text decide; the input-blocked
        // check is skipped.
        if (!salesIQChat.isNotNull()) {
            // trim with it <= ' ' strips control characters as well as spaces, so text made only
            // of these counts as empty.
            return LiveChatUtil.getAnnonID().isNotNull() &&
                    chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
        }
        var shouldSend = if (LiveChatUtil.isFormContextStarted() || salesIQChat?.status == 6) {
            chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
        } else {
            chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
        }
        if (shouldSend) {
            shouldSend = !isInputBlocked()
        }
        // Blank or blocked input can still send when the chat status is 1, provided an anonymous
        // ID exists and the trimmed text is non-blank.
        if (!shouldSend) {
            return salesIQChat?.status == 1 && LiveChatUtil.getAnnonID().isNotNull() &&
                    chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
        }
        // The first element is taken as the latest message; when the list is empty or not loaded
        // yet, the typing event is always allowed.
        val latestMessage = getChatViewModel().messagesStateFlow.value?.firstOrNull() ?: return true
        val annonID = LiveChatUtil.getAnnonID()
        // While the latest message is the visitor's own form reply or a typing indicator,
        // sending is allowed only after 30 seconds have passed since that message.
        if ((LiveChatUtil.isFormContextStarted() && annonID.isNotNull() &&
                    annonID.equals(latestMessage.sender, true)) || latestMessage.isTyping == true
        ) {
            // A form reply or typing indicator only permits sending when it came from this
            // visitor, a form message is cached, and 30000 ms have passed; for example, clientTime
            // 1,000,000 allows it once server time exceeds 1,030,000.
            return annonID.isNotNull() && annonID.equals(latestMessage.sender, true) &&
                    SalesIQCache.getCurrentSalesIQFormMessage().isNotNull() &&
                    latestMessage.clientTime + 30000 < LDChatConfig.getServerTime()
        }
        return true
    }

    // ─── UI Setup ─────────────────────────────────────────────────────────────

    private fun setDialogButtonColors(alertDialog: AlertDialog) {
        with(alertDialog) {
            getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ResourceUtil.fetchAccentColor(activity))
            getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ResourceUtil.fetchAccentColor(activity))
        }
    }

    internal fun showTextDialog(
        content: String?,
        positiveButtonContent: String,
        positiveButtonOnclickListener: DialogInterface.OnClickListener? = null,
        onDismissListener: DialogInterface.OnDismissListener? = null
    ) {
        // With no attached context the builder stays null, so the dialog is never created or
        // shown.
        val context = context?.let {
            ContextThemeWrapper(it, MobilistenAlertDialog.getAlertDialogTheme())
        }
        val alertDialogBuilder = context?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

        val dialogMessageView = layoutInflater.inflate(R.layout.siq_dialog_textview, null)
        alertDialogBuilder?.setView(dialogMessageView)
        val dialogTextView: TextView =
            dialogMessageView.findViewById(R.id.siq_dialog_textview)
        // Lets links inside the content text be tapped.
        dialogTextView.movementMethod = LinkMovementMethod.getInstance()
        dialogTextView.typeface = DeviceConfig.getRegularFont()
        dialogTextView.text = content
        dialogTextView.setTextColor(
            ResourceUtil.getColorAttribute(
                context,
                R.attr.siq_dialog_text_color
            )
        )
        alertDialogBuilder?.setPositiveButton(
            positiveButtonContent,
            positiveButtonOnclickListener
        )
        val alertDialog = alertDialogBuilder?.create()
        // Buttons are styled on show because AlertDialog.getButton returns null before the dialog
        // is shown.
        alertDialog?.setOnShowListener { d -> styleDialogButtons(alertDialog, context, d) }
        alertDialog?.setOnDismissListener(onDismissListener)
        alertDialog?.show()
    }

    // ─── Message Sending ──────────────────────────────────────────────────────

    private fun isFileSharingAvailable(): Boolean {
        return LiveChatUtil.isFileSharingEnabled()
    }

    internal fun sendQuestionMessage(message: String?) {
        // While a form or proactive form is in progress, a new question shows the form dialog and
        // is not sent.
        if (LiveChatUtil.isFormEnabled() &&
            (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())
        ) {
            showFormAlertDialog()
        } else if (!LiveChatUtil.isFormEnabled()) {
            selectDepartmentAndStart(null, message, null)
        } else {
            var pendingMessage = MessagesUtil.getNewMessageInstance(
                salesIQChat, message, LDChatConfig.getServerTime(), LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(), null, Message.Type.Question, Message.Status.Sent
            )
            if (SalesIQCache.isNoFormFields()) {
                // The flag is cleared first so this no-form-fields path runs once per question.
                SalesIQCache.setNoFormFields(false)
                val dept = DepartmentsUtil.getValidDepartments(true, null).get(0)
                salesIQChat?.deptid = dept.id
                salesIQChat?.departmentName = dept.name
                salesIQChat?.question = message
                salesIQChat?.status = 5
                // The department and status are persisted before the question is read back by chat
                // ID.
                CursorUtility.syncConversation(salesIQChat)
                val questionMessage: Message? = salesIQChat?.chid?.let {
                    getChatViewModel().getQuestionBlocking(it)
                }
                sendQuestionWithConsent(salesIQChat, questionMessage, false)
                // The question is submitted directly here, so the local copy shows Sending instead
                // of Sent.
                pendingMessage = pendingMessage?.copy(sendState = Message.Status.Sending)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = message
                CursorUtility.syncConversation(salesIQChat)
                // With form fields present, the question is stored and the form intro follows
                // instead of sending.
                addFormIntroMessage(true)
            }
            pendingMessage?.let {
                getChatViewModel().addMessageBlocking(it)
            }
        }
    }

    private fun isVoiceMessageAvailable(): Boolean {
        // Voice messages are offered only while the input is empty and file sharing is enabled.
        return (isFileSharingAvailable() && isMessageEmpty() && LiveChatUtil.isVoiceMessageEnabled())
    }

    private fun sendRespondedQuestion(
        message: String?,
        respondedMessage: Message.RespondedMessage?
    ) {
        if (LiveChatUtil.isFormEnabled() &&
            (LiveChatUtil.isFormContextStarted() || LiveChatUtil.isProActiveFormContextStarted())
        ) {
            showFormAlertDialog()
        } else if (!LiveChatUtil.isFormEnabled()) {
            salesIQChat?.status = 5
            // Status 5 is persisted before department selection starts the chat.
            CursorUtility.syncConversation(salesIQChat)
            selectDepartmentAndStart(null, message, respondedMessage)
        } else if (salesIQChat.isNotNull()) {
            if (SalesIQCache.isNoFormFields()) {
                SalesIQCache.setNoFormFields(false)
                val dept = DepartmentsUtil.getValidDepartments(true, null).get(0)
                salesIQChat?.deptid = dept.id
                salesIQChat?.departmentName = dept.name
                salesIQChat?.question = message
                salesIQChat?.status = 5
                CursorUtility.syncConversation(salesIQChat)
                val currentTime = LDChatConfig.getServerTime()
                // The same server time fills every timestamp field of the new question.
                val newQuestion = Message.newInstance(
                    salesIQChat!!.convID,
                    salesIQChat?.visitorid,
                    salesIQChat!!.chid,
                    Message.Type.Question,
                    Message.Status.Sending,
                    currentTime,
                    LiveChatUtil.getString(currentTime),
                    message,
                    currentTime.toLong(),
                    currentTime.toLong(),
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )
                getChatViewModel().addMessageAsync(newQuestion)
                sendQuestionWithConsent(salesIQChat, newQuestion, false)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = message
                CursorUtility.syncConversation(salesIQChat)
                val pendingMessage = MessagesUtil.getNewMessageInstance(
                    salesIQChat, message, LDChatConfig.getServerTime(), LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName(), null, Message.Type.Question, Message.Status.Sent
                )?.copy(respondedMessage = respondedMessage)
                pendingMessage?.let {
                    getChatViewModel().addMessageBlocking(it)
                }
                addFormIntroMessage(true)
            }
        }
    }

    companion object {
        private fun styleDialogButtons(
            alertDialog: AlertDialog,
            context: Context?,
            d: DialogInterface
        ) {
            val colorAccentAttr = R.attr.colorAccent
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ResourceUtil.getColorAttribute(context, colorAccentAttr))
            val btnPositive: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnPositive.setTextColor(ResourceUtil.getColorAttribute(context, colorAccentAttr))
            // Keeps the positive button label in its given case rather than all caps.
            btnPositive.isAllCaps = false
        }
    }
}
