package com.zoho.livechat.android.modules.messages.ui

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ktx.emptyString
import com.zoho.salesiqembed.ktx.isNotNull
import java.io.File
import java.util.Hashtable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ChatFragment : 
    BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessagesItemClickListener,
    EndChatTimerListener,
    View.OnTouchListener,
    MessagesWidgetListener,
    FormMessageAPIListener,
    QueueTimerListener,
    ChatWaitingTimerListener {

    lateinit var chatViewModel: ChatViewModel
    private var recordStartTime: Long = 0
    private var attachmentUri: Uri? = null
    lateinit var chatViewHolder: ChatViewHolder
    private var chatId: String? = null
    var conversationId: String? = null
    var salesIQChat: SalesIQChat? = null
    private var handler: Handler? = null
    var pollingJob: Job? = null
    var endChatTimer: EndChatTimer? = null

    companion object {

        /**
         * Held in the companion object, so the value is shared by all instances and survives
         * fragment recreation.
         */
        private var savedIndex: Int? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to the activity, so every fragment in that activity shares this view model.
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        
        if (activity != null) {
            // Registered here and unregistered in onDestroyView, so the receiver lives exactly as
            // long as the view.
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                chatReceiver,
                IntentFilter("receivelivechat")
            )
        }
        val view = inflater.inflate(R.layout.siq_fragment_chat, container, false)
        chatViewHolder = ChatViewHolder(view)
        // Without arguments the list is never initialized and no data is collected.
        arguments?.let {
            chatId = it.getString("chid", null)
            conversationId = it.getString("convID", null)
            savedIndex = it.getInt("unreadCount", 0)
            lifecycleScope.launch {
                // Waits for a pending trigger before the list is built, so the first load sees the
                // resolved chat.
                waitForTriggerIfNeeded()
                initializeRecyclerView(conversationId, chatId)
                collectDataFromViewModel()
            }
        }
        return view
    }

    private val chatReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A new message broadcast stops any running smooth scroll.
            if (chatViewHolder.msgRecyclerView.isSmoothScrolling) {
                chatViewHolder.msgRecyclerView.stopScroll()
            }
        }
    }

    override fun onDepartmentSelection(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            askGdprConsentPopUp("", { _: DialogInterface?, _: Int ->
                changeDepartment(department)
            })
        } else {
            changeDepartment(department)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destroy, so the "temp_chid" chat is always marked as not live here,
        // whatever chat this fragment showed.
        DeviceConfig.setChatUILive(false, "temp_chid")
        // Launched in the application scope so the cleanup still finishes after the fragment and
        // its lifecycleScope are gone.
        MobilistenCoroutine.applicationScope.launch {
            if (!LiveChatUtil.isConversationEnabled()) {
                val chat = LiveChatUtil.getChat(chatId)
                // Only a chat with status 3 or 4 is deleted, and only when conversations are
                // disabled; any other chat stays stored.
                if (chat != null && (chat.status == 4 || chat.status == 3)) {
                    val resolver = MobilistenInitProvider.application()?.contentResolver
                    CursorUtility.deleteConversation(resolver, chat.visitorid, chat.chid, true, false)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the shared trigger wait state and stops polling when the view goes away.
        ConversationsUtil.currentTriggerWaitingChat = null
        pollingJob?.cancel()
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(chatReceiver)
        } 
    }

    override fun onEmailTranscriptClick() {
        // With no activity the builder is null and no dialog is shown.
        val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        val linearLayout = LinearLayout(activity)
        linearLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val emailEditText = EditText(activity)
        emailEditText.typeface = DeviceConfig.getRegularFont()
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(
            DeviceConfig.dpToPx(16f),
            DeviceConfig.dpToPx(16f),
            DeviceConfig.dpToPx(16f), 0
        )
        emailEditText.layoutParams = params
        // Prefills the field with the visitor's email when one is set.
        if (ZohoLiveChat.Visitor.getEmail().isNotNull()) {
            setMessageText(emailEditText, ZohoLiveChat.Visitor.getEmail())
        }
        linearLayout.addView(emailEditText)
        builder?.setView(linearLayout)
        builder?.setTitle(R.string.livechat_messages_email_dialog_title)
        builder?.setPositiveButton(R.string.livechat_messages_email_send) { dialog, which ->
            showEmailConfirmDialog(emailEditText, this@ChatFragment, dialog, which)
        }
        builder?.setOnDismissListener { dialog -> ignoreDialogCancel(dialog) }
        val dialog: AlertDialog? = builder?.create()
        dialog?.setOnShowListener { dialog1 -> applyDialogButtonColor(dialog, this@ChatFragment, dialog1) }
        dialog?.show()
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            0
        )
    }

    override fun onFileClick(file: File) {
        val showFile = Intent(Intent.ACTION_VIEW)
        // Lets the viewer app read the content URI without storage permission.
        showFile.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        var uri: Uri? = null
        if (activity != null) {
            // The authority must match the provider declared as the package name plus
            // ".siqfileprovider", or getUriForFile throws.
            uri = FileProvider.getUriForFile(requireActivity(), "${activity?.packageName}.siqfileprovider", file)
        }
        var type =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.name))
        if (type == null) {
            type = "*/*"
        } else if (type.startsWith("text/")) {
            type = "text/*"
        }
        showFile.setDataAndType(uri, type)

        try {
            activity?.startActivity(showFile)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.livechat_messages_attachment_notopen, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFinish() {
        chatViewHolder.timerLayout.visibility = View.GONE
    }

    override fun onFormComplete(chatId: String) {
        salesIQChat = LiveChatUtil.getChat(chatId)

        // Lookup falls back from the given id to "temp_chid", then to "trigger_temp_chid"; the
        // first chat found wins, and if none exists nothing below runs.
        salesIQChat = salesIQChat ?: LiveChatUtil.getChat("temp_chid")
        salesIQChat = salesIQChat ?: LiveChatUtil.getChat("trigger_temp_chid")
        if (salesIQChat.isNotNull()) {
            val ava = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
            if (salesIQChat != null && salesIQChat?.status == 7) {
                showChatConsentDialog(salesIQChat, LiveChatUtil.getChatConsentConfig())
            } else if (!ava.isAvailable() && LiveChatUtil.getEmbedWaitingTime() > 0) {
                leaveChatAsMissed(salesIQChat!!.chid)
            } else {
                // A real chat id joins the proactive chat; either placeholder id instead sends the
                // stored question with consent.
                if (salesIQChat?.chid.isNotNull()
                    && ((!(salesIQChat?.chid ?: "").equals("temp_chid", ignoreCase = true))
                        && (!salesIQChat?.chid.equals("trigger_temp_chid", ignoreCase = true)))
                ) {
                    joinProActiveChat(salesIQChat)
                } else {
                    sendQuestionWithConsent(
                        salesIQChat,
                        chatViewModel.getQuestionBlocking(salesIQChat!!.chid),
                        false
                    )
                }
            }
        }
    }

    override fun onFormDepartmentSelected(department: Department, chatId: String) {
        if (DeviceConfig.isConnectedToInternet()) {
            salesIQChat = LiveChatUtil.getChat(chatId)
            salesIQChat = salesIQChat ?: LiveChatUtil.getChat("temp_chid")
            salesIQChat = salesIQChat ?: LiveChatUtil.getChat("trigger_temp_chid")

            val api =
                SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), department.name, emptyString())
            api.setFormMessageAPIListener(this)
            api.start()
            updateQueueLayout()
        } else {
            // Offline, no request is sent and the department choice is dropped.
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFormMessageSkip() {
        if (DeviceConfig.isConnectedToInternet()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            // The draft is cleared and the conversation synced before the skip message is built,
            // so the stored chat already has the new last message time.
            salesIQChat?.draft = ""
            salesIQChat?.lastmsgtime = LDChatConfig.getServerTime().toLong()
            CursorUtility.syncConversation(salesIQChat)
            chatViewHolder.msgEditText.setText("")
            val dupe = sendFormSkipMessage(
                salesIQChat, "-", 1 + LDChatConfig.getServerTime(),
                status = Message.Status.Sent
            )
            if (dupe.isNotNull()) {
                dupe?.let { chatViewModel.addMessageAsync(it) }
                // The API receives the local message id, so the request and the locally added
                // message share one id.
                val api = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), "-", dupe?.id)
                val meta = Hashtable<String, String>()
                meta["type"] = "skip"
                meta["value"] = "-"
                api.setMeta(meta)
                api.setFormMessageAPIListener(this)
                api.start()
            }
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

}
