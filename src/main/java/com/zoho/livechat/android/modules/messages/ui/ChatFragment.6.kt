package com.zoho.livechat.android.modules.messages.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQAttachmentDialog
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.adapters.AttachmentDialogAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    /**************************************************
     ****************Declaring Objects*****************
     **************************************************/

    /*
     *
     * This holds the reference to all the views used in ChatFragment
     *
     * */
    lateinit var chatViewHolder: ChatViewHolder

    /*
     *
     * This holds the reference to the SalesIQChat object.
     *
     * */
    var salesIQChat: SalesIQChat? = null

    private var handler: Handler? = null

    var endChatTimer: EndChatTimer? = null

    var queueTimer: QueueTimer? = null

    private var attachmentUri: Uri? = null

    private var recordStartTime: Long = 0

    /*
     *
     * This will hold the instance of the dialog which is shown when clicked on attachment icon
     *
     * */
    private var attachmentDialog: AlertDialog? = null

    private fun doOnResume(){
        lifecycleScope.launch {
            updateQueueLayout()
            handleBottomView()
            DeviceConfig.setChatUILive(true)
            DeviceConfig.setChatUiOpening(false)
            if (DeviceConfig.getChatUIListener() != null) {
                DeviceConfig.getChatUIListener().onChatUIOpened(true)
            }
            // With no chat, the UI is still marked live under the id "temp_chid". A chat in status
            // 4 is not marked live with its id here.
            if (salesIQChat == null || salesIQChat?.status != 4) {
                DeviceConfig.setChatUILive(true, if (salesIQChat.isNotNull()) salesIQChat?.chid else "temp_chid")
            }
            // Everything below needs a chat, so nothing past this point runs without one.
            if (salesIQChat == null) return@launch
            readMessageInServerIfPossible()
            if (salesIQChat?.status != 4) {
                // Form and question handling runs on the IO dispatcher. context is checked again
                // because the fragment can detach while this coroutine is suspended.
                withContext(Dispatchers.IO){
                    if(context != null) {
                        salesIQChat?.let { chat ->
                            saveGdprConsent()
                            val salesIQForm: SalesIQForm? = SalesIQCache.getSalesIQForm()
                            if (salesIQForm != null) {
                                // For a non-conversation form: several departments show the intro
                                // message, and one department sends the stored question. For a
                                // conversation form: with no current form message the stored
                                // question is sent, one department sends the form message, and
                                // otherwise the intro message is shown.
                                if (!"conversation".equals(salesIQForm.formType, ignoreCase = true) && context != null) {
                                    if (!LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getSalesIQForm())) {
                                        addFormIntroMessage(isTrigger=false)
                                    } else getQuestionFromDbAndSend()
                                } else if (SalesIQCache.getCurrentSalesIQFormMessage() == null) {
                                    getQuestionFromDbAndSend()
                                } else {
                                    if (LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getCurrentSalesIQFormMessage())) {
                                        sendFormMessage(salesIQForm)
                                    } else addFormIntroMessage(isTrigger=false)
                                }
                            } else getQuestionFromDbAndSend()
                        }
                    }
                }
            }
            if (salesIQChat?.status == 2) {
                startEndChatTimer(salesIQChat!!.timerStartTime, salesIQChat!!.timerEndTime)
            }
            if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 2) {
                if (salesIQChat!!.canShowQueue()) {
                    // The queue duration is queuePosition times queueEndTime, for example 3 * 60 =
                    // 180, passed through getInteger and then toInt.
                    startQueueTimer(salesIQChat!!.queueStartTime, LiveChatUtil.getInteger(salesIQChat!!.queuePosition * salesIQChat!!.queueEndTime).toInt())
                } else if(salesIQChat?.status != 2 && salesIQChat!!.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0){
                    startWaitingTimer(salesIQChat!!.waitingTimerStartTime,LiveChatUtil.getEmbedWaitingTime())
                }
            }
            // The draft is restored only when it is non-empty. refreshDraftState runs either way.
            if (salesIQChat?.draft.isNotNull() && salesIQChat!!.draft!!.isNotEmpty()) {
                setMessageText(chatViewHolder.msgEditText, salesIQChat?.draft)
            }
            refreshDraftState()
        }
    }

    private fun refreshChatBubble() {
        val salesIQApplicationManager = ZohoLiveChat.getApplicationManager()
        salesIQApplicationManager?.refreshChatBubble()
    }

    /**
     * The message is marked Sending before routing. Only the multi-department form branches below
     * switch it to Sent locally; every other branch hands it to a send call. The sheet is
     * dismissed only when online; offline, it stays open and a toast is shown.
     */
    private fun onSendMessageClick(message: Message, dialog: BottomSheetDialog?, layout: LinearLayout, view: View) {
        if (DeviceConfig.isConnectedToInternet()) {
            salesIQChat?.chid?.let { chid -> chatViewModel.updateMessageStatus(chid, message.getId(), Message.Status.Sending) }
            val salesIQForm: SalesIQForm? = SalesIQCache.getSalesIQForm()
            // Chats in status 2, 3 or 4 bypass the form and question routing and go straight to
            // the chat.
            if (salesIQChat?.status == 2 || salesIQChat?.status == 3 || salesIQChat?.status == 4) {
                sendMessageToChat(salesIQChat, message)
            } else if (salesIQForm == null || "conversation".equals(salesIQForm.formType, ignoreCase = true)) {
                if (SalesIQCache.getCurrentSalesIQFormMessage() != null) {
                    if (LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getCurrentSalesIQFormMessage())) {
                        val sendFormMessageAPI = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), message.message, message.getId())
                        sendFormMessageAPI.setFormMessageAPIListener(this)
                        sendFormMessageAPI.start()
                    } else {
                        salesIQChat?.chid?.let { chid -> chatViewModel.updateMessageStatus(chid, message.getId(), Message.Status.Sent) }
                        // The intro message is built as a trigger only when the chat id equals
                        // "trigger_temp_chid", ignoring case.
                        addFormIntroMessage("trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true))
                    }
                } else sendQuestionWithConsent(salesIQChat, if(message.messageType == Message.Type.Question) message else salesIQChat?.chid?.let { chatViewModel.getQuestionBlocking(it) }, false)
            } else if (SalesIQCache.getSalesIQForm() != null && !LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getSalesIQForm())) {
                salesIQChat?.chid?.let { chid -> chatViewModel.updateMessageStatus(chid, message.getId(), Message.Status.Sent) }
                addFormIntroMessage("trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true))
            } else sendQuestionWithConsent(salesIQChat, if(message.messageType == Message.Type.Question) message else salesIQChat?.chid?.let { chatViewModel.getQuestionBlocking(it) }, false)
            dialog?.dismiss()
        } else Toast.makeText(layout.context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
    }

    private fun restoreDraftText(message: String, dialog: DialogInterface) {
        setMessageText(chatViewHolder.msgEditText, message)
    }

    private fun onAttachmentItemClick(adapter: AttachmentDialogAdapter, which: Int) {
        // The local name shadows the field, so the dialog dismissed at the end is reached through
        // this.
        val attachmentDialog: SalesIQAttachmentDialog = adapter[which]
        if (attachmentDialog.iconResID == R.drawable.salesiq_vector_screenshot) {
            // The screenshot item toggles. If a screenshot is already requested, its windows are
            // removed. Otherwise the flag is set, the chat id is recorded, and CHATVIEW_CLOSE is
            // reported, but only while an activity is attached.
            if (SystemUtil.istakescreenshot) {
                val salesIQApplicationManager = ZohoLiveChat.getApplicationManager()
                salesIQApplicationManager?.removeAllScreenshotWindows()
            } else {
                SystemUtil.istakescreenshot = true
                MessagesUtil.setScreenShotRequestedChatId(salesIQChat?.chid)
                if (activity.isNotNull()) {
                    val salesIQApplicationManager = ZohoLiveChat.getApplicationManager()
                    salesIQApplicationManager?.onActivityResumed(requireActivity())
                    LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", salesIQChat)
                }
            }
        } else if (attachmentDialog.iconResID == R.drawable.salesiq_vector_camera) takePicture()
        else if (attachmentDialog.iconResID == R.drawable.salesiq_vector_attach) openFilePicker()
        // Runs for every item, including icons that match none of the three.
        this.attachmentDialog?.dismiss()
    }

    private fun copyMessageToClipboard(message: Message, dialog: BottomSheetDialog?, view: View) {
        if (activity.isNotNull()) {
            val clipboard = this.activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText(message.message,message.message)
            clipboard.setPrimaryClip(clip)
        }
        Toast.makeText(
            context,
            R.string.livechat_messages_action_copy_success,
            Toast.LENGTH_SHORT
        ).show()
        dialog?.dismiss()
    }

    /**
     * Consent is saved before the question is sent, then the queue layout is refreshed to match.
     */
    private fun onConfirmSendMessage(enteredConsentMessage: String, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        sendQuestionMessage(enteredConsentMessage)
        updateQueueLayout()
    }

    private fun onConfirmSendEnteredMessage(enteredMessage: String, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        sendEnteredMessage(enteredMessage)
    }

    private fun onRetryMessageClick(message: Message, layout: LinearLayout, dialog: BottomSheetDialog?, view: View) {
        if (DeviceConfig.isConnectedToInternet()) {
            // Only failed messages are retried, and only for an existing chat whose status is not
            // 4.
            if (message.status == Message.Status.Failure && salesIQChat.isNotNull() && salesIQChat?.status != 4) {
                onRetry(message.chatId, message.getId())
            }
        } else Toast.makeText(layout.context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        // Unlike sending, the sheet is dismissed whether or not the device is online.
        dialog?.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onDepartmentConfirmClick(department: Department, dialog: DialogInterface, id: Int) {
        saveGdprConsent()
        changeDepartment(department)
    }

    private fun onDeleteMessageClick(message: Message, dialog: BottomSheetDialog?, view: View) {
        chatViewModel.deleteMessage(message.chatId, message.getId())
        dialog?.dismiss()
    }

    private fun applyDialogButtonColors3(dialog: AlertDialog, dialog1: DialogInterface) {
        // AlertDialog.getButton returns null until the dialog has been shown, so this must run
        // after show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
    }

}
