package com.zoho.livechat.android.modules.messages.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    internal lateinit var chatViewHolder: ChatViewHolder
    private var inputText = ""
    internal var salesIQChat: SalesIQChat? = null
    private var handler: Handler? = null

    private var isAutoScrollEnabled = false
    internal var actionBar: ActionBar? = null
    internal var queueTimer: QueueTimer? = null

    internal fun updateActionButton() {
        // A width of 0 hides the attachment button. The listener and background are also removed
        // so the hidden area cannot take clicks.
        if (isFileSharingAvailable()) {
            chatViewHolder.actionLayout.layoutParams.width = DeviceConfig.dpToPx(50f)
            val canShare = canShareFile()
            if (canShare) {
                chatViewHolder.actionLayout.setOnClickListener(this)
                LiveChatUtil.applySelectableItemBackground(chatViewHolder.actionLayout)
                chatViewHolder.actionButton.alpha = 1f
            } else {
                chatViewHolder.actionLayout.setOnClickListener(null)
                chatViewHolder.actionLayout.isClickable = false
                chatViewHolder.actionLayout.setBackgroundResource(0)
                // A disabled button stays visible, dimmed to 38% opacity, without a click handler
                // or ripple.
                chatViewHolder.actionButton.alpha = 0.38f
            }
            // Resolving the theme attribute needs a context, so the tint is skipped when the
            // fragment has none.
            if (context.isNotNull()) {
                chatViewHolder.actionButton.drawable.setColorFilter(
                    ResourceUtil.getColorAttribute(
                        context,
                        if (canShare) {
                            R.attr.siq_chat_input_attachment_iconcolor
                        } else {
                            R.attr.siq_chat_input_attachment_disabled_icon_color
                        }
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        } else {
            chatViewHolder.actionLayout.layoutParams.width = DeviceConfig.dpToPx(0f)
            chatViewHolder.actionLayout.setOnClickListener(null)
            chatViewHolder.actionLayout.isClickable = false
            chatViewHolder.actionLayout.setBackgroundResource(0)
        }
    }

    private fun askGdprConsentPopUp(
        enteredMessage: String,
        positiveButtonClickListener: DialogInterface.OnClickListener
    ) {
        val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        val view = activity?.layoutInflater?.inflate(R.layout.siq_dialog_textview, null)

        builder?.setView(view)
        builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
        val dialog_textview = view?.findViewById<View>(R.id.siq_dialog_textview) as TextView?
        dialog_textview?.typeface = DeviceConfig.getRegularFont()
        dialog_textview?.movementMethod = LinkMovementMethod.getInstance()

        val fullText = getString(R.string.livechat_gdpr_chatconsent)
        val linkText = getString(R.string.livechat_gdpr_learnmore)
        val consentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
        if (TextUtils.isEmpty(consentPolicyUrl)) {
            dialog_textview?.text = fullText
        } else {
            // Opens the consent policy link
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentPolicyUrl)))
                }
            }
            // The link text follows a single space, so both spans start at fullText.length + 1.
            // For example, a 20-character consent text and "Learn more" give a span from 21 to 31,
            // which covers only the link text.
            val spannableString = SpannableString("$fullText $linkText")
            spannableString.setSpan(
                clickableSpan,
                fullText.length + 1,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(
                    ResourceUtil.fetchAccentColor(
                        activity
                    )
                ),
                fullText.length + 1,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            dialog_textview?.text = spannableString
        }

        // Cancelling or declining puts the entered message back into the input so the visitor does
        // not lose it.
        builder?.setOnCancelListener { di ->
            setMessageText(chatViewHolder.msgEditText, enteredMessage)
        }
        builder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, positiveButtonClickListener)
        builder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { di, i ->
            setMessageText(chatViewHolder.msgEditText, enteredMessage)
            di.dismiss()
        }
        val alertDialog = builder?.create()

        alertDialog?.setOnShowListener(DialogInterface.OnShowListener { di ->
            setDialogButtonColors(alertDialog, this, di)
        })
        alertDialog?.show()
    }

    private fun sendEnteredMessage(enteredTextMessage: String) {
        // Any send turns auto-scroll on, so the new message is scrolled into view.
        if (!isAutoScrollEnabled) {
            isAutoScrollEnabled = true
        }
        // Clears the stored input text in every path. Only some paths clear the EditText directly.
        inputText = ""
        // With no conversation yet, the first message starts the chat as its question.
        if (salesIQChat == null) {
            startChatWithQuestion(enteredTextMessage)
            updateQueueLayout()
            handleBottomView()
        } else if (salesIQChat?.status == 2) {
            val maskCard = LiveChatUtil.creditCardMaskEnabled()
            // Either button clears the input. OK sends the masked text and Cancel sends the text
            // unchanged. Neither goes through validateAndSend.
            if (maskCard && LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {
                val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                builder?.setMessage(R.string.livechat_gdpr_creditcardmask)
                builder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok) { di, i ->
                    chatViewHolder.msgEditText.setText("")
                    sendMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                }
                builder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel) { di, i ->
                    chatViewHolder.msgEditText.setText("")
                    sendMessage(enteredTextMessage)
                }
                val alertDialog = builder?.create()
                alertDialog?.setOnShowListener(DialogInterface.OnShowListener { di ->
                    setDialogAccentColors(alertDialog, this, di)
                })
                alertDialog?.show()
            } else {
                validateAndSend(enteredTextMessage)
            }
        } else if (salesIQChat?.status == 7) {
            chatViewHolder.msgEditText.setText("")
            sendProactiveQuestion(enteredTextMessage)
            updateQueueLayout()
            handleBottomView()
        } else if (salesIQChat?.status == 6) {
            chatViewHolder.msgEditText.setText("")
            sendQuestionMessage(enteredTextMessage)
            updateQueueLayout()
            handleBottomView()
        } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5) {
            // While a form context is running, the text goes through validateAndSend as a form
            // reply instead of being sent as a chat message.
            if (LiveChatUtil.isFormContextStarted()) {
                validateAndSend(enteredTextMessage, true)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.question = enteredTextMessage
                CursorUtility.syncConversation(salesIQChat)
                chatViewHolder.msgEditText.setText("")
                val ltime = LDChatConfig.getServerTime()
                val outgoingMessage = Message.newInstance(
                    salesIQChat!!.convID, salesIQChat?.visitorid, salesIQChat!!.chid, Message.Type.Text,
                    Message.Status.Sending, ltime, LiveChatUtil.getString(ltime),
                    enteredTextMessage, ltime, ltime, LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName()
                )
                // A placeholder chat id ("temp_chid" or "trigger_temp_chid", compared ignoring
                // case) is sent through the consent-aware question path. Any other id sends
                // straight to the existing chat.
                if (salesIQChat?.chid.equals("temp_chid", true) || salesIQChat?.chid.equals("trigger_temp_chid", true)) {
                    sendQuestionWithConsent(salesIQChat, outgoingMessage, true)
                } else {
                    sendMessageToChat(salesIQChat, outgoingMessage)
                }
            }
        } else if (salesIQChat?.status == 4 || salesIQChat?.status == 3) {
            // Reopens the conversation with the entered message
            actionBar?.setTitle(R.string.livechat_messages_title)
            // Clears the previous attender details before the status is set back to 1 and saved,
            // so the reopened chat does not keep the old attender's fields.
            salesIQChat?.draft = ""
            salesIQChat?.attenderName = ""
            salesIQChat?.attenderEmail = ""
            salesIQChat?.attenderid = ""
            salesIQChat?.attenderImgkey = ""
            chatViewHolder.msgEditText.setText("")
            val lmsgTime = sendReopenQuestion(enteredTextMessage)
            salesIQChat?.lastmsgtime = lmsgTime
            salesIQChat?.status = 1
            CursorUtility.syncConversation(salesIQChat)
            // Tells local receivers to refresh this chat id. Nothing is sent if there is no
            // application manager or application.
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            intent.putExtra("chid", salesIQChat?.chid)
            ZohoLiveChat.getApplicationManager()?.application?.let { app ->
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
            }
            salesIQChat?.chid?.let { chatId ->
                chatViewModel.deleteMessage(chatId, Message.Type.Feedback)
                onReopenClick(chatId, enteredTextMessage, lmsgTime.toString())
            }
        }
    }

    /**
     * Cancels any running queue timer first so that only one timer ever reports to this listener.
     */
    private fun startQueueTimer(startTime: Long, endTime: Int) {
        val remainingTime = LiveChatUtil.getTimeRemaining(startTime, endTime)
        if (queueTimer.isNotNull()) {
            queueTimer?.cancel()
        }
        if (remainingTime < 0) {
            onQueueFinish()
        }
        // The remaining time is in seconds and the timer takes milliseconds, so 90 s becomes 90000
        // ms. A negative value is replaced by Long.MAX_VALUE, so the timer is still created and
        // started with no practical end.
        var timeRemaining = remainingTime * 1000
        if (timeRemaining < 0) {
            timeRemaining = Long.MAX_VALUE
        }

        // Ticks once every 1000 ms.
        queueTimer = QueueTimer(timeRemaining, 1000)
        queueTimer?.addListener(this)
        queueTimer?.start()
    }
    private fun saveGdprConsent() {
        val prefs = DeviceConfig.getPreferences()
        val editor = prefs?.edit()
        // apply() writes the preference asynchronously and does not report failure.
        editor?.putBoolean("chat_gdpr_consent", true)
        editor?.apply()
        salesIQChat?.let {
            CursorUtility.syncConversation(it)
        }
    }

    private fun setMessageText(messageEditText: EditText, text: String) {
        messageEditText.setText(text)
        // Moves the cursor to the end of the restored text.
        messageEditText.setSelection(messageEditText.length())
        updateSendButton(false)
    }

    companion object {
        private fun handleDialogDismiss(fragment: ChatFragment, di: DialogInterface) {
            // Reports request code 302 as cancelled through the normal activity-result path.
            fragment.onActivityResult(302, Activity.RESULT_CANCELED, null)
        }
    }
}
