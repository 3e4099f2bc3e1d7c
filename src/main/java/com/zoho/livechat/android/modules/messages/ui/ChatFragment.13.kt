package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.fromJsonSafe
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.toLongOrZero

// This excerpt shows part of the class ChatFragment: the form introduction messages,
// the responded-message handling, the camera permission request and the proactive question flow.
// Members used here and declared in other parts of the class:
//   private fun showChatConsentDialog(salesIQChat: SalesIQChat?, chatConsentConfig: Int)
//   private fun showFormAlertDialog()
//   private fun joinProActiveChat(chat: SalesIQChat?)
//   private fun getGson(): Gson
//   fun sendFormMessage(enteredTextMessage: String?, insertMessage: Boolean, messageId: Long?)
//   private fun sendMessageToChat(chat: SalesIQChat?, message: Message)
//   private fun handleDialogDismiss(fragment: ChatFragment, di: DialogInterface)
//   val chatViewModel: ChatViewModel
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewHolder: ChatViewHolder
    var salesIQChat: SalesIQChat? = null

    // Requests the camera permission
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun addFormIntroMessage(trigger: Boolean) {
        chatViewHolder.msgEditText.setText("")
        val salesIQFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        // Server time plus one serves as the intro's id, uniqueID and all three timestamps, and
        // the inline form below takes the next value. For example, server time 5000 gives the
        // intro 5001 and the form 5002, so their ids never collide.
        val sysTime = LDChatConfig.getServerTime() + 1
        val meta = salesIQFormMessage?.meta?.let { MessagesUtil.getMessageMetaForForm(it) }
        val msgMetaForForm = meta?.copy(is_form_help = true)
        // salesIQChat must be set before this call, because the !! reads throw on null.
        val message  = Message.newInstance(
            salesIQChat!!.convID, salesIQChat?.visitorid,
            salesIQChat!!.chid, Message.Type.Text, Message.Status.Sent, sysTime,
            sysTime.toString(), salesIQFormMessage?.msg,
            sysTime, sysTime, null, null, msgMetaForForm
        )
        if(isNotNull(salesIQFormMessage)) {
            val isBot: Boolean
            var attenderName: String? = null
            var attendeeId: String? = null
            // Only a triggered intro takes the chat's attender. Otherwise it falls back to
            // "form_sender" and a non-bot sender.
            if (trigger && isNotNull(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender()
                attendeeId = salesIQChat?.attenderid
            } else isBot = false
            // Characters up to a space, including control characters, count as blank here.
            if (attendeeId == null || attendeeId.trim { it <= ' ' }.isEmpty()) attendeeId = "form_sender"
            // The display name falls back from the chat attender to the form message's dname, then
            // to the localized default.
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) attenderName = salesIQFormMessage?.dname
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) attenderName =
                getString(R.string.livechat_messages_prechatform_introduction_name)
            if (salesIQChat?.status != 7) LiveChatUtil.setFormContextStarted()
            val msg = message.copy(
                attenderId = attendeeId,
                attenderName = attenderName,
                isBotMessage = isBot
            )
            // A message is added only when the meta has suggestions or an input card. Either way
            // the draft is loaded afterwards.
            if (isNotNull(salesIQFormMessage?.meta) && isNotNull(salesIQFormMessage?.meta?.suggestions)) {
                chatViewModel.addMessageAsync(msg)
            } else if (isNotNull(salesIQFormMessage?.meta) && isNotNull(salesIQFormMessage?.meta?.inputCard)) {
                val inputCardMessage = msg.copy(
                    type = Message.Type.Text,
                    id = sysTime.toString(),
                    uniqueID = sysTime.toString(),
                    sysTime = sysTime,
                    time = sysTime,
                    meta = msgMetaForForm
                )
                chatViewModel.addMessageAsync(inputCardMessage)
            }
            chatViewModel.loadDraftIntoConversation()
        } else {
            // Without a current form message, the context is marked started whatever the chat
            // status is.
            LiveChatUtil.setFormContextStarted()
            val salesIQForm: SalesIQForm? = SalesIQCache.getSalesIQForm()
            var isBot = false
            var attenderName: String? = null
            var attendeeId: String? = null
            if (trigger && isNotNull(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender()
                attendeeId = salesIQChat?.attenderid
            }
            if (attendeeId == null || attendeeId.trim { it <= ' ' }.isEmpty()) attendeeId = "form_sender"
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) {
                if(isNotNull(salesIQForm)) attenderName = salesIQForm?.dname
                if(attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) attenderName =
                    getString(R.string.livechat_messages_prechatform_introduction_name)
            }
            val metaObject =
                fromJsonSafe(getGson(), JsonObject().apply {
                    // The inline form hides the text input.
                    addProperty("hide_input", true)
                }, Message.Meta::class.java)
            val livechatFormIntro =
                salesIQForm?.title?.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() } ?: getString(R.string.livechat_messages_prechatform_introduction_greeting_message)
            val messageFormIntro = message.copy(
                status = Message.Status.Sent,
                content = livechatFormIntro,
                attenderId = attendeeId,
                attenderName = attenderName,
                isBotMessage = isBot
            )
            // The intro text is followed by the inline form one time unit later, so the form sorts
            // after it.
            val messageList = mutableListOf<Message>().apply {
                add(messageFormIntro)
                add(
                    messageFormIntro.copy(
                        type = Message.Type.InlineForm,
                        id = (sysTime + 1).toString(),
                        meta = metaObject,
                        content = getString(R.string.livechat_messages_prechatform_inline_message),
                        sysTime = sysTime + 1,
                        time = sysTime + 1,
                        serverTime = sysTime + 1
                    )
                )
            }
            chatViewModel.syncMessagesAsync(messageList, 3L)
        }
    }

    fun sendRespondedMessage(message : String?, respondedMessage : Message.RespondedMessage? = null) {
        // A null message sends nothing and leaves the last message time unchanged.
        if(isNotNull(message)){
            if (isNotNull(chatViewHolder.chatRecyclerView)) {
                chatViewHolder.chatRecyclerView?.scrollToPosition(0)
            }
            val messageTime = LDChatConfig.getServerTime()
            val meta = respondedMessage?.let { response ->
                fromJsonSafe(getGson(), JsonObject().apply {
                    // The responded message is stored as a JSON string under card_data. Without
                    // one, meta stays null.
                    addProperty("card_data",getGson().toJson(response))
                }, Message.Meta::class.java)
            }
            val repliedMessage = MessagesUtil.getNewMessageInstance(
                salesIQChat, message,
                messageTime,
                LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName()
            )?.copy(
                meta = meta,
                repliedMessageObject = respondedMessage
            )
            if (isNotNull(repliedMessage)) {
                chatViewModel.addMessageAsync(repliedMessage)
            }
            // The last message time is updated even when no message instance could be built.
            salesIQChat?.setLastmsgtime(messageTime)
            if (isNotNull(repliedMessage)) {
                repliedMessage?.let { sendMessageToChat(salesIQChat, it) }
            }
        }
    }

    private fun requestCameraPermission() {
        // Without an attached activity, no permission request or dialog is made.
        if (activity != null) {
            val cameraPermission = ManifestPermissionUtil.containsBlockPermission(Manifest.permission.CAMERA)
            // A permission blocked earlier shows the explanatory dialog (request code 301) instead
            // of the system prompt.
            if (cameraPermission) {
                val fragment = this
                ManifestPermissionUtil.showAndGetAlertDialog(activity, 301,
                    activity?.getString(R.string.livechat_permission_camera))
                    .setOnDismissListener { di ->
                        handleDialogDismiss(fragment, di)
                    }
            } else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    fun sendProactiveQuestion(message: String?) {
        // While a form is already in progress, the question is not sent and the visitor sees the
        // form alert instead.
        if(LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()){
            showFormAlertDialog()
            return
        }
        val sysTime = LDChatConfig.getServerTime()
        val sharedpreferences = DeviceConfig.getPreferences()
        val editor = sharedpreferences?.edit()
        // The question time is stored as a decimal string.
        editor?.putString("proactive_question_time", sysTime.toString())
        editor?.apply()
        salesIQChat?.setQuestion(message)
        val proactiveMessage = MessagesUtil.getNewMessageInstance(
            salesIQChat, salesIQChat?.question,
            sysTime,
            LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), "",
            type = Message.Type.Question, Message.Status.Sent
        )
        // The form flow runs only if forms are enabled, the current form message offers more than
        // department suggestions, and either there is no chat, the chat has no department, or the
        // cached form offers more than department suggestions. Otherwise the question goes
        // straight to the consent dialog.
        if (LiveChatUtil.isFormEnabled() && (!isNotNull(salesIQChat) || !isNotNull(salesIQChat?.deptid) || !(LiveChatUtil.hasOnlyDepartmentsSuggestions(
                SalesIQCache.getSalesIQForm()
            )))
            && !LiveChatUtil.hasOnlyDepartmentsSuggestions(SalesIQCache.getCurrentSalesIQFormMessage())) {
            salesIQChat?.setDraft("")
            // Status 7 marks a form that still has fields to fill. addFormIntroMessage skips
            // setting the form context while the chat holds this status.
            salesIQChat?.setStatus(if (SalesIQCache.isNoFormFields().not()) 7 else 1)
            CursorUtility.syncConversation(salesIQChat)
            if (SalesIQCache.isNoFormFields()) {
                proactiveMessage?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                // The flag is cleared before the department is assigned and the chat is joined, so
                // a later question takes the form path again.
                SalesIQCache.setNoFormFields(false)
                // This takes the first valid department, so the list must hold at least one entry
                // or indexing throws.
                val department: Department = DepartmentsUtil.getValidDepartments(false, null)[0] as Department
                salesIQChat?.setDeptid(department.id)
                salesIQChat?.setDepartmentName(department.name)
                CursorUtility.syncConversation(salesIQChat)
                joinProActiveChat(salesIQChat)
            } else {
                if (LiveChatUtil.isProActiveFormContextStarted() && isNotNull(message)) {
                    proactiveMessage?.let { chatViewModel.addMessageBlocking(it) }
                    // A form that was already started takes the question as its next answer, keyed
                    // by the question's id. A non-numeric id becomes zero.
                    sendFormMessage(message, false, proactiveMessage?.id.toLongOrZero())
                } else {
                    val displayMessage = proactiveMessage?.copy(status = Message.Status.Sent)
                    displayMessage?.let { chatViewModel.addMessageBlocking(it) }
                    LiveChatUtil.setProActiveFormContextStarted()
                    // Passing false leaves the chat's attender unused, so the intro shows the
                    // form's sender name.
                    addFormIntroMessage(false)
                }
            }
        } else {
            // The non-form path always sets status 1 and asks for chat consent after adding the
            // question.
            salesIQChat?.setDraft("")
            salesIQChat?.setStatus(1)
            proactiveMessage?.let { chatViewModel.addMessageBlocking(proactiveMessage) }
            val chatConsentConfig = LiveChatUtil.getChatConsentConfig()
            showChatConsentDialog(salesIQChat, chatConsentConfig)
        }

    }

}
