package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.provider.OpenableColumns
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.ChatTranscriptEmailExport
import com.zoho.livechat.android.api.CloseChat
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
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
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {
    @JvmField
    internal var conversationId: String? = null
    lateinit var chatViewHolder: ChatViewHolder
        private set

    lateinit var chatViewModel: ChatViewModel

    @JvmField
    internal var salesIQChat: SalesIQChat? = null
    private var handler: Handler? = null

    @JvmField
    internal var endChatTimer: EndChatTimer? = null

    @JvmField
    internal var queueTimer: QueueTimer? = null

    private var recordStartTime: Long = 0

    private fun showEmailConfirmDialog(
        finalInp: EditText,
        finalInfra: ChatFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // The keyboard is hidden before validation, so it is gone for both the toast and the
        // confirmation dialog.
        LiveChatUtil.hideKeyboard(finalInp)
        val email = finalInp.text.toString()
        // Only the trimmed text is validated. The value shown in the confirmation and sent for
        // export is the untrimmed text.
        val isValidEmail =
            (email.trim().isNotEmpty()
                && Patterns.EMAIL_ADDRESS.matcher(email.trim()).find())

        if (isValidEmail) {
            val dialogBuilder =
                finalInfra.activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
            dialogBuilder?.setMessage(
                finalInfra.getString(R.string.livechat_gdpr_emailconfirm, email)
            )
            dialogBuilder?.setPositiveButton(
                R.string.livechat_gdpr_emailconfirm_send
            ) { di: DialogInterface, i: Int ->
                sendTranscriptEmail(
                    email,
                    finalInfra,
                    di,
                    i
                )
            }
            // "Change" reopens the email entry dialog through onEmailTranscriptClick so the
            // address can be typed again.
            dialogBuilder?.setNegativeButton(
                R.string.livechat_gdpr_emailconfirm_change
            ) { di: DialogInterface, i: Int ->
                reopenEmailTranscript(
                    finalInfra,
                    di,
                    i
                )
            }
            val dialog = dialogBuilder?.create()
            // Buttons are styled in the show listener because AlertDialog builds its buttons only
            // when the dialog is shown, so getButton returns nothing before that.
            dialog?.setOnShowListener {
                styleEmailConfirmDialog(
                    dialog,
                    finalInfra,
                    it
                )
            }
            dialog?.setOnDismissListener { di ->
                ignoreDialogClick(
                    di
                )
            }
            dialog?.show()
        } else {
            Toast.makeText(
                finalInfra.context,
                R.string.livechat_messages_email_wrong,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Returns -1 when no size can be found. The content query runs only when the document lookup
     * sets nothing, that is when the DocumentFile is null, missing or a directory. A length of 0
     * from the document lookup is returned as is.
     */
    fun getUriSize(uri: Uri): Long {
        var fileSize: Long = -1
        val docFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        if (docFile != null && docFile.exists() && !docFile.isDirectory) {
            fileSize = docFile.length()
        }

        if (fileSize == -1L) {
            val cursor = activity?.contentResolver?.query(
                uri,
                arrayOf(OpenableColumns.SIZE), null, null, null
            )
            if (cursor != null && cursor.moveToFirst()) {
                fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
            }
            // Closed whether or not a row came back, so an empty result does not leave the cursor
            // open.
            cursor?.close()
        }

        return fileSize
    }

    private fun showEndChatConfirmation() {
        val message =
            getString(R.string.livechat_messages_endchat_confirmation)
        val foregroundColorSpan = ForegroundColorSpan(
            ResourceUtil.getColorAttribute(
                context,
                android.R.attr.textColorPrimary
            )
        )
        // The span covers the whole message, so all of it uses textColorPrimary instead of the
        // dialog theme's message colour.
        val spannableStringBuilder = SpannableStringBuilder(message)
        spannableStringBuilder.setSpan(
            foregroundColorSpan,
            0,
            message.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val dialogBuilder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        dialogBuilder?.setMessage(spannableStringBuilder)
        dialogBuilder?.setPositiveButton(
            R.string.livechat_messages_option_endchat
        ) { dialog: DialogInterface?, _: Int ->
            endChatAndClose(
                this,
                dialog!!
            )
        }
        dialogBuilder?.setNegativeButton(R.string.livechat_requestlog_negative_button) { dialog: DialogInterface?, _: Int ->
            dismissDialog2(
                dialog!!
            )
        }
        val dialog = dialogBuilder?.create()
        dialog?.setOnShowListener { styleEndChatDialog(dialog, this, it) }
        dialog?.show()

        // Looked up after show() because the message view exists only once the dialog is shown.
        // With no activity the dialog is null and nothing is shown.
        val messageView = dialog?.findViewById<TextView>(android.R.id.message)
        messageView?.typeface = DeviceConfig.getRegularFont()
    }


    private fun sendTranscriptEmail(
        email: String,
        finalInfra: ChatFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // The export API takes a list, so the one confirmed address is wrapped as a
        // single-recipient list.
        val emailList = ArrayList<String>()
        emailList.add(email)

        ChatTranscriptEmailExport(
            finalInfra.salesIQChat?.chid,
            finalInfra.salesIQChat?.visitorid,
            emailList
        ) { chatId: String, errorCode: Int ->
            onTranscriptExported(
                finalInfra,
                chatId,
                errorCode
            )
        }.start()
    }

    private fun changeDepartment(dept: Department) {

        // Offline or with no chat, only the no-internet toast appears and the department is left
        // unchanged.
        if (!DeviceConfig.isConnectedToInternet() || !salesIQChat.isNotNull()) {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
            return
        }
        if (chatViewHolder.msgEditText.isNotNull()) {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
        }
        // The department is set on the chat and synced before the message is built, so the stored
        // conversation already names the new department.
        salesIQChat?.deptid = dept.id
        salesIQChat?.departmentName = dept.name
        CursorUtility.syncConversation(salesIQChat)

        val serverTime = LDChatConfig.getServerTime()
        // The department name is posted as a text message in Sending status and shown at once. The
        // API result arrives through this fragment's FormMessageAPIListener.
        val message = Message.newInstance(
            salesIQChat!!.convID,
            salesIQChat?.visitorid,
            salesIQChat!!.chid,
            Message.Type.Text,
            Message.Status.Sending,
            serverTime,
            LiveChatUtil.getString(
                serverTime
            ),
            dept.name,
            serverTime,
            serverTime,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )

        chatViewModel.addMessageAsync(message)

        // message.id is passed so the API result can be matched to the local message.
        val api = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), dept.name, message.id)
        api.setFormMessageAPIListener(this)
        api.start()
    }

    /**
     * Offline, only a toast is shown and the confirmation dialog stays open. It is dismissed only
     * on the online path.
     */
    private fun endChatAndClose(finalInfra: ChatFragment, dialog: DialogInterface) {
        if (DeviceConfig.isConnectedToInternet()) {
            if (finalInfra.salesIQChat.isNotNull()) {
                if (SystemUtil.istakescreenshot) {
                    ZohoLiveChat.getApplicationManager()?.removeAllScreenshotWindows()
                }

                // Status 2 closes the chat. Any other status reports the visitor as missed.
                if (finalInfra.salesIQChat != null && finalInfra.salesIQChat!!.status == 2) {
                    CloseChat().request(finalInfra.salesIQChat?.visitorid)
                } else {
                    MissedVisitor(finalInfra.salesIQChat?.visitorid, false).request()
                }
            }
            if (finalInfra.activity.isNotNull()) {
                finalInfra.activity?.invalidateOptionsMenu()
            }
            dialog.dismiss()
        } else {
            Toast.makeText(
                ZohoLiveChat.getApplicationManager()?.currentActivity,
                R.string.livechat_common_nointernet,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onTranscriptExported(finalInfra: ChatFragment, chatId: String, errorCode: Int) {
        finalInfra.handleChatError(chatId, errorCode)
    }

    private fun startConversationForChat(sChat: SalesIQChat) {
        // Without a department id no conversation starts and a general failure toast is shown.
        // This check is what makes deptid!! below non-null.
        if (!sChat.deptid.isNotNull()) {
            LiveChatUtil.log("Department Id is Null")
            val message = getString(R.string.mobilisten_general_failure_error)
            MobilistenUtil.showToast(message, Toast.LENGTH_LONG)
            return
        }
        conversationId = sChat.convID
        chatViewModel.startNewConversation(
            sChat.convID,
            sChat.chid,
            sChat.deptid!!,
            sChat.status,
            sChat.attenderEmail,
            sChat.attenderid,
            sChat.isBotAttender
        )
    }

    private fun dismissDialog2(dialog: DialogInterface) {
        dialog.dismiss()
    }

    private fun reopenEmailTranscript(
        finalInfra: ChatFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // Reopen Transcript Email Dialog
        finalInfra.onEmailTranscriptClick()
    }

    /**
     * Both buttons get the accent colour and the regular font.
     */
    private fun styleEndChatDialog(dialog: AlertDialog, fragment: ChatFragment, it: DialogInterface) {
        val button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        button.setTextColor(
            ResourceUtil.getColorAttribute(
                fragment.getContext(),
                R.attr.colorAccent
            )
        )
        (dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            .setTextColor(
                ResourceUtil.getColorAttribute(
                    fragment.getContext(),
                    R.attr.colorAccent
                )
            )
        (dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            .setTypeface(DeviceConfig.getRegularFont())
        (dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            .setTypeface(DeviceConfig.getRegularFont())
    }

    private fun handleChatStart(
        sChat: SalesIQChat,
        message: Message?,
        addInitMessage: Boolean
    ) {
        // Runs in lifecycleScope, so the work is cancelled with the fragment's lifecycle.
        lifecycleScope.launch {
            chatViewHolder.msgEditText.setText("")
            if (sChat.isNotNull()) {
                var init = message
                // The given message is stored only when addInitMessage is set. Otherwise the first
                // stored message of the chat is used in its place.
                if (addInitMessage && init != null) {
                    chatViewModel.addMessage(init)
                }

                val dept = DepartmentsUtil.getDepartmentEntity(
                    sChat.deptid
                )
                if (init == null) {
                    init = chatViewModel.getFirstMessage(null, sChat.chid)
                }
                // An unavailable department with a positive embed waiting time leaves the chat as
                // missed, whether or not an initial message exists.
                if (dept.isNotNull() && !dept?.isAvailable!! && LiveChatUtil.getEmbedWaitingTime() > 0) {
                    LiveChatUtil.setFormContextCompleted()
                    leaveChatAsMissed(sChat.chid)
                } else if (init.isNotNull()) {
                    // With no department yet, the chat goes through the form flow. A cached form
                    // message is shown directly. Otherwise the form is synced first, when forms
                    // are enabled, and then started.
                    if (sChat.deptid == null) {
                        if (SalesIQCache.getCurrentSalesIQFormMessage().isNotNull()) {
                            // The trigger flag is true only when the chat id equals
                            // "trigger_temp_chid", ignoring case.
                            val trigger = "trigger_temp_chid".equals(
                                sChat.chid, ignoreCase = true
                            )
                            addFormIntroMessage(trigger)
                        } else if (LiveChatUtil.isFormEnabled()) {
                            LiveChatUtil.syncFormConfiguration { startAfterFormSync(sChat) }
                        }
                    } else {
                        val lastMessage = chatViewModel.getLastMessage(
                            null, sChat.chid
                        )
                        // A failed last message blocks the start. A chat with no messages at all
                        // still starts.
                        if (lastMessage?.status != Message.Status.Failure) {
                            LiveChatUtil.setFormContextCompleted()
                            startConversationForChat(sChat)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no form message is cached after sync. A form with a single department
     * starts the conversation directly; otherwise the intro is shown so a department can be
     * chosen.
     */
    private fun startAfterFormSync(sChat: SalesIQChat) {
        if (SalesIQCache.getCurrentSalesIQFormMessage().isNotNull()) {
            if (LiveChatUtil.hasOnlySingleDepartment(
                    SalesIQCache.getCurrentSalesIQFormMessage()
                )
            ) {
                startConversationForChat(sChat)
            } else {
                addFormIntroMessage(
                    "trigger_temp_chid"
                        .equals(sChat.chid, ignoreCase = true)
                )
            }
        }
    }

    /**
     * Only the button colours are set here. The fonts keep the dialog default.
     */
    private fun styleEmailConfirmDialog(dialog: AlertDialog, fragment: ChatFragment, it: DialogInterface) {
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setTextColor(
            ResourceUtil.getColorAttribute(
                fragment.getContext(),
                R.attr.colorAccent
            )
        )
        (dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            .setTextColor(
                ResourceUtil.getColorAttribute(
                    fragment.getContext(),
                    R.attr.colorAccent
                )
            )
    }
}
