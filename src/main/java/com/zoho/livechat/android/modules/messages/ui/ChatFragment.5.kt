package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewModel: ChatViewModel

    private var salesIQChat: SalesIQChat? = null

    private var endChatTimer: EndChatTimer? = null

    private var attachmentUri: Uri? = null

    lateinit var chatViewHolder: ChatViewHolder

    private fun collectDataFromViewModel() {
        // Collect messages state
        lifecycleScope.launch {
            // collectLatest cancels the handling of an older messages state when a newer one
            // arrives, so only the latest list is rendered.
            chatViewModel.messagesStateFlow.collectLatest(messagesStateCollector(this@ChatFragment))
        }
        
        // Collect synced message data state
        lifecycleScope.launch {
            chatViewModel.syncedMessageDataStateFlow.collectLatest(
                syncedMessageDataCollector(
                    this@ChatFragment
                )
            )
        }
        
        // Collect transfer progress state
        lifecycleScope.launch {
            // Plain collect, unlike the flows above, lets every progress update run to completion
            // in order, so none is dropped by a newer one.
            chatViewModel.messageDataTransferProgressStateFlow.collect(
                transferProgressCollector(
                    this@ChatFragment
                )
            )
        }
        
        // Set up lambda for messages updates
        chatViewModel.setMessagesLambda { messages ->
            if (salesIQChat.isNotNull()) {
                loadMessagesToAdapter(messages, false)
            }
        }
    }

    private fun leaveChatAsMissed(chatId: String) {
        val c = LiveChatUtil.getChat(chatId)
        // Status 7 marks a chat that can no longer be left as missed
        if (c != null && c.deptid.isNotNull() && c.status != 7) {
            // The input box is cleared before the request is made, whatever its outcome.
            chatViewHolder.msgEditText.setText("")
            chatViewModel.leaveAsMissedConversation(
                c.chid,
                c.convID,
                c.deptid!!,
                c.question,
                ZohoSalesIQ.Tracking.getPageTitle(activity)
            )
        } else {
            // A missing chat, deptid or status 7 is reported as an invalid operation through a
            // local broadcast. The broadcast is skipped if no application is available, but the
            // pending add-visit request id is cleared regardless.
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "onInvalidOperation")
            ZohoLiveChat.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(
                    it
                ).sendBroadcast(intent)
            }
            SalesIQCache.clearOnGoingAddVisitRequestId()
        }
    }

    private fun styleDialogButtons(dialog: AlertDialog, fragment: ChatFragment, di: DialogInterface) {
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(
            ResourceUtil.getColorAttribute(
                fragment.context,
                R.attr.colorAccent
            )
        )
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).typeface =
            DeviceConfig.getRegularFont()
    }

    /**
     * A granted result needs no action here. On denial, a short toast appears while the system
     * would still show a rationale. Otherwise the alert dialog with request code 305 is shown,
     * because the system prompt may no longer appear.
     */
    private fun onRecordAudioPermissionResult(fragment: ChatFragment, granted: Boolean) {
        if (!granted) {
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                MobilistenUtil.showToast(
                    fragment.resources.getString(R.string.livechat_permission_microphone_denied),
                    Toast.LENGTH_SHORT
                )
            } else {
                ManifestPermissionUtil.showAndGetAlertDialog(
                    fragment.activity,
                    305,
                    fragment.resources.getString(R.string.livechat_permission_microphone)
                )
            }
        }
    }

    /**
     * Without an attached activity, the dialog and every view below stay null, the calls are
     * no-ops and nothing is shown.
     */
    private fun showFailedMessageOptions(message: Message) {
        val activity = activity
        val dialog = if (activity != null) BottomSheetDialog(activity) else null
        val layoutInflater = activity?.layoutInflater
        val contentView =
            layoutInflater?.inflate(R.layout.siq_bottomsheet_message_faillure, null)
        val resendBtn = contentView?.findViewById<LinearLayout>(R.id.siq_resend_layout)
        val copyBtn = contentView?.findViewById<LinearLayout>(R.id.siq_copy_layout)
        val deleteBtn = contentView?.findViewById<LinearLayout>(R.id.siq_delete_layout)
        val resendImageView = contentView?.findViewById<ImageView>(R.id.siq_resend_imageview)
        val copyImageView = contentView?.findViewById<ImageView>(R.id.siq_copy_imageview)
        val deleteImageView = contentView?.findViewById<ImageView>(R.id.siq_delete_imageview)

        if (context.isNotNull()) {

            val themeName = ResourceUtil.getThemeName(context)
            // Only the resend and copy icons follow the dark theme. The delete icon below gets a
            // fixed colour in every theme.
            if (themeName != null && themeName.equals("DARK", ignoreCase = true)) {
                resendImageView?.setColorFilter(
                    ResourceUtil.getColorAttribute(
                        resendImageView.context,
                        R.attr.siq_dropdown_downarrow_iconcolor
                    )
                )
                copyImageView?.setColorFilter(
                    ResourceUtil.getColorAttribute(
                        copyImageView.context,
                        R.attr.siq_dropdown_downarrow_iconcolor
                    )
                )
            }
        }

        deleteImageView?.setColorFilter(-0x10000)


        val resendTextView = contentView?.findViewById<TextView>(R.id.siq_resend_textview)
        resendTextView?.typeface =
            DeviceConfig.getRegularFont()
        val copyTextView = contentView?.findViewById<TextView>(R.id.siq_copy_textview)
        copyTextView?.typeface =
            DeviceConfig.getRegularFont()
        val deleteTextView = contentView?.findViewById<TextView>(R.id.siq_delete_textview)
        deleteTextView?.typeface =
            DeviceConfig.getRegularFont()
        // Resend is hidden for chats with status 3 or 4. Its click listener is still attached
        // below, but the button cannot be reached.
        if (salesIQChat.isNotNull() && (salesIQChat?.status == 4 || salesIQChat?.status == 3)) {
            resendBtn?.visibility = View.GONE
        }
        // Question and Text messages can be copied and are resent through the send path. Every
        // other type hides copy and goes through the retry path instead.
        if (message.messageType == Message.Type.Question || message.messageType == Message.Type.Text) {
            copyBtn?.visibility = View.VISIBLE
            resendBtn?.setOnClickListener { view ->
                onSendMessageClick(
                    this@ChatFragment,
                    message,
                    dialog,
                    resendBtn,
                    view
                )
            }
            copyBtn?.setOnClickListener { view ->
                copyMessageToClipboard(
                    this@ChatFragment,
                    message,
                    dialog,
                    view
                )
            }
        } else {
            copyBtn?.visibility = View.GONE
            resendBtn?.setOnClickListener { view ->
                onRetryMessageClick(
                    message,
                    this@ChatFragment,
                    resendBtn,
                    dialog,
                    view
                )
            }
        }
        deleteBtn?.setOnClickListener { view ->
            onDeleteMessageClick(
                this@ChatFragment,
                message,
                dialog,
                view
            )
        }
        // The content view is attached only if inflation succeeded. show() then still runs on
        // whatever dialog exists.
        if (contentView != null) {
            dialog?.setContentView(contentView)
        }
        dialog?.show()
    }

}
