package com.zoho.livechat.android.modules.messages.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.ChatWaitingTimer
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatFragment: BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    var conversationId: String?= null

    private var canHandOff: Boolean = false

    private var chatStatusText : String?= null

    private var chatVisitorId: String? = null

    private var pollingJob: Job? = null

    private var isConnectedBannerShown: Boolean = false
    private var lastTypingTime: Long? = null
    private var isPendingQuestionSent: Boolean = false

    private lateinit var chatViewHolder: ChatViewHolder

    private var linearLayoutManager: LinearLayoutManager? = null

    lateinit var chatViewModel: ChatViewModel

    private var messagesAdapter: MessagesAdapter? = null

    var salesIQChat: SalesIQChat? = null

    private var actionBar: ActionBar? = null

    private var toolbar : Toolbar? = null

    private var predictHandler: Handler? = null

    private var handler: Handler? = null

    private var endChatTimer: EndChatTimer? = null

    private var queueTimer: QueueTimer?= null

    private var chatWaitingTimer: ChatWaitingTimer? = null

    private var audioRecorder: WavAudioRecorder? = null

    private var attachmentUri: Uri?= null

    private var recording: Boolean = false

    private var retryCount: Int = 0

    private var recordTickCount: Int = 0

    private var recordStartTime = 0L

    private var recordDurationSeconds = 0

    private var isChatEnded: Boolean = false

    private var recordAudioHandler: RecordAudioHandler? = null

    private var attachmentDialog: AlertDialog? = null

    private var chatId: String?= null

    private var inputText : String = ""

    /**
     * 3600 seconds is one hour.
     */
    private val chatWaitTimeoutSeconds = 3600

    private var isAutoScrollEnabled = true
    private var messagesScrollListener = MessagesScrollListener()

    /**
     * Launchers are registered as fields because AndroidX requires registration before the
     * fragment reaches STARTED.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onCameraPermissionResult(this, granted)
        }

    private val audioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onRecordAudioPermissionResult(this, granted)
        }

    private val gson by lazy { GsonInitializer.getInstance() }

    /**
     * Computed once. If there is no context at the first access, null is the value kept.
     */
    private val _slideUpAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_up)
        }
    }
    private val _slideDownAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_down)
        }
    }

    private val mobilistenBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent is handled on the fragment's lifecycle scope, so the work stops when the
            // fragment is destroyed.
            lifecycleScope.launch { mobilistenReceiverAction(intent, this@ChatFragment) }
        }
    }

    /**
     * Builds the visitor's question and either sends it at once or first asks for chat consent.
     * Nothing happens when the fragment's salesIQChat is null, because all the work runs inside
     * salesIQChat?.apply.
     */
    private fun checkChatConsentAndCallAddVisitor(
        chat: SalesIQChat?,
        message: String?,
        chatConsentConfig: Int,
        isAvailable: Boolean,
        respondedMessage: Message.RespondedMessage?
    ) {
        // This is nullable, and the dialog shows only when it is exactly false. If there are no
        // preferences, the result is null and the question goes straight through.
        val isChatConsentGiven =
            DeviceConfig.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        var question: Message? = null
        val messageTime = LDChatConfig.getServerTime()
        salesIQChat?.apply {
            question = Message.newInstance(
                convID,
                visitorid,
                chid,
                Message.Type.Question,
                Message.Status.Sending,
                messageTime,
                LiveChatUtil.getString(messageTime),
                message,
                messageTime,
                messageTime,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                respondedMessage
            )
            // Consent is asked only when the config value is 1 and no earlier consent was saved.
            if (chatConsentConfig == 1 && isChatConsentGiven == false) {
                val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                val inflater = activity?.layoutInflater
                val dialogView =
                    inflater?.inflate(R.layout.siq_dialog_textview, null)
                builder?.setView(dialogView)
                builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
                val text = dialogView?.findViewById<TextView>(R.id.siq_dialog_textview)
                text?.typeface = DeviceConfig.getRegularFont()
                text?.movementMethod = LinkMovementMethod.getInstance()
                var chatConsentContent = LiveChatUtil.getChatConsentContent()
                if (chatConsentContent.isNullOrEmpty()) {
                    chatConsentContent = getString(R.string.livechat_gdpr_chatconsent)
                }
                val learnMore = getString(R.string.livechat_gdpr_learnmore)
                val chatConsentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                if (TextUtils.isEmpty(chatConsentPolicyUrl)) {

                    text?.text = chatConsentContent
                } else {
                    // The single space between the two parts explains the +1 offsets below. For
                    // example, with a 20-character content, the link and the colour cover index 21
                    // to the end, so only the learn-more text is styled.
                    val builderSpanned =
                        SpannableString("$chatConsentContent $learnMore")
                    val clickableSpan =
                        ChatConsentClickableSpan(chatConsentPolicyUrl, this@ChatFragment)
                    builderSpanned.setSpan(
                        clickableSpan,
                        chatConsentContent.length + 1,
                        builderSpanned.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    builderSpanned.setSpan(
                        ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)),
                        chatConsentContent.length + 1,
                        builderSpanned.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    text?.text = builderSpanned
                }
                var positiveText =
                    LiveChatUtil.getChatConsentPositiveButtonContent() as CharSequence?
                var negativeText =
                    LiveChatUtil.getChatConsentNegativeButttonContent() as CharSequence?
                if (positiveText == null || positiveText.isEmpty()) {
                    // A missing or empty custom label falls back to the bundled string.
                    positiveText =
                        activity?.getString(R.string.livechat_gdpr_chatconsent_accept)
                }
                if (negativeText == null || negativeText.isEmpty()) {
                    negativeText =
                        activity?.getString(R.string.livechat_gdpr_chatconsent_decline)
                }
                // Consent is saved before the question is stored and synced, so later questions
                // skip this dialog. Inside this lambda, this is the chat receiver of apply.
                builder?.setPositiveButton(positiveText) { di, i ->
                    saveGdprConsent()
                    chatViewModel.addMessageAsync(question!!)
                    CursorUtility.syncConversation(this)
                    chat?.let {
                        // The question is sent when an operator is available or no embed waiting
                        // time is set. Otherwise the chat is recorded as missed.
                        if (isAvailable || LiveChatUtil.getEmbedWaitingTime() <= 0) {
                            sendQuestionWithConsent(chat, question!!, false)
                        } else {
                            leaveChatAsMissed(chat.chid)
                        }
                    }
                    updateQueueLayout()
                }
                // Dismissing the dialog puts the typed message back so the visitor does not lose
                // it.
                builder?.setOnCancelListener { dialog ->
                    restoreMessageTextOnDismiss(this@ChatFragment, message, dialog)
                }
                builder?.setNegativeButton(negativeText) { di, i ->
                    onDialogButtonClick(this@ChatFragment, message, di, i)
                }
                val dialog = builder?.create()
                dialog?.setOnShowListener { di ->
                    applyDialogButtonColors(dialog, this@ChatFragment, di)
                }
                dialog?.show()
            } else {
                // The non-consent path stores the message blocking, unlike the async add in the
                // dialog path.
                @Suppress("DeferredResultUnused")
                chatViewModel.addMessageBlocking(question!!)
                updateQueueLayout()
                chat?.apply {
                    if (isAvailable || LiveChatUtil.getEmbedWaitingTime() <= 0) {
                        sendQuestionWithConsent(chat, question!!, false)
                    } else {
                        leaveChatAsMissed(chat.chid)
                    }
                }
            }
        }
    }

    /**
     * endTime is turned into an integer before the remaining time is measured from startTime.
     */
    internal fun startWaitingTimer(startTime: Long, endTime: Long) {
        val diff = LiveChatUtil.getInteger(endTime)
        var timeDifference = LiveChatUtil.getTimeRemaining(startTime, diff)
        // Any running timer is cancelled first, so at most one waiting timer is active for this
        // fragment.
        if(chatWaitingTimer.isNotNull()){
            chatWaitingTimer?.cancel()
        }
        if(timeDifference > 0) {
            // The remaining time is in seconds and the timer takes milliseconds, ticking once a
            // second. For example, 90 s remaining gives 90000 ms with 90 ticks.
            chatWaitingTimer = ChatWaitingTimer(salesIQChat?.chid, timeDifference * 1000, 1000)
            chatWaitingTimer?.addListener(this)
            chatWaitingTimer?.start()
        }else{
            // When no waiting time is left, a missed-visitor request is sent unless the chat
            // status is 2.
            if(salesIQChat.isNotNull() && salesIQChat?.status != 2) {
                MissedVisitor(
                    salesIQChat?.visitorid,
                    true
                ).request()
            }

        }
    }

    private fun mobilistenReceiverAction(
        intent: Intent,
        fragment: ChatFragment
    ) {
    }

    companion object {
        /**
         * Held in the companion object, so every ChatFragment instance shares this value.
         */
        private var lastPosition: Int? = null

        private fun onDepartmentSelected(
            deptListView: ListView,
            fragment: ChatFragment,
            requireStatusCheck: Boolean,
            message: Message.RespondedMessage?,
            dialog: AlertDialog?,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            rowId: Long
        ) {
            // The picked row must be a Department. Otherwise the cast throws.
            deptListView.getItemAtPosition(position).apply {
                with(this as Department) {
                    // The department is set on the chat before syncing and before the consent
                    // check, so both use the new choice.
                    fragment.salesIQChat?.deptid = id
                    fragment.salesIQChat?.departmentName = name
                    // With requireStatusCheck false, the chat is always synced. With it true, the
                    // chat is synced only from status 6.
                    val b = !requireStatusCheck || fragment.salesIQChat?.status == 6
                    if (b) {
                        // A chat in status 6 is moved back to status 5 before it is synced
                        if (fragment.salesIQChat?.status == 6) {
                            fragment.salesIQChat?.status = 5
                        }
                        CursorUtility.syncConversation(
                            fragment.salesIQChat
                        )
                    }
                    // isAvailable here is the selected department's availability.
                    fragment.checkChatConsentAndCallAddVisitor(
                        fragment.salesIQChat,
                        fragment.salesIQChat?.question,
                        LiveChatUtil.getChatConsentConfig(),
                        isAvailable, message
                    )
                }
            }
            // The department dialog closes only after the question flow has started.
            dialog?.dismiss()
        }
    }
}
