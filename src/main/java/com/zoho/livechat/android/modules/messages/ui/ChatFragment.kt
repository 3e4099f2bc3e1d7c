/*
 * Shows a single chat conversation and drives everything the visitor does in it: the message list,
 * the input bar, voice notes, attachments, and the dialogs for consent, departments, forms, ending
 * the chat and emailing transcripts. onCreateView reads the "chid" and "convID" arguments, waits
 * for a triggered bot if one is pending, loads the chat into the list and starts collecting the
 * view model's flows; onViewCreated then runs initChatView, which starts any pending question and
 * restores timers and the draft. The shared state is salesIQChat: almost every path reads its
 * status, edits its fields and writes it back with CursorUtility.syncConversation. A new chat
 * lives under the "temp_chid" or "trigger_temp_chid" id until the server answers. Sending text
 * goes from onClick to sendTextMessage or sendEnteredMessage, then through sendQuestionWithConsent
 * and handleChatStart, or through sendMessageToChat when the chat already has a visitor id.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.ChatTranscriptEmailExport
import com.zoho.livechat.android.api.ChatTransfer
import com.zoho.livechat.android.api.CloseChat
import com.zoho.livechat.android.api.GetAppStatus
import com.zoho.livechat.android.api.JoinProActiveChat
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.api.PredictMessageStatus
import com.zoho.livechat.android.api.ReOpen
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SalesIQConstants
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQAttachmentDialog
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.ChatWaitingTimer
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.adapters.AttachmentDialogAdapter
import com.zoho.livechat.android.ui.adapters.DepartmentAdapterNoForm
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.AudioPlayer
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.RequestLogUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ZohoSalesIQ
import com.zoho.salesiqembed.android.tracking.UTSUtil
import com.zoho.salesiqembed.ktx.emptyString
import com.zoho.salesiqembed.ktx.fromJsonSafe
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import com.zoho.salesiqembed.ktx.toLongOrZero
import com.zoho.salesiqembed.ktx.unEscapeHtml
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.text.equals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ChatFragment class is responsible for handling the chat interface of the application.
 *
 * This class implements multiple interfaces to handle user interactions, network changes, and message events.
 * The state lives in chatId, conversationId and salesIQChat, which initChatView loads before the
 * view is built. It handles attachment picking, sending text, bot card image taps, campaign
 * suggestion replies, the back press and the options menu for the chat held in salesIQChat.
 */
class ChatFragment: BaseFragment(), View.OnClickListener, TextWatcher,
    MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    /**
     * Set from the "convID" argument, from the loaded chat, or to a fresh UUID when
     * sendTextMessage or startChatWithQuestion begins a chat. When it is null, initChatView reads
     * the chat again by chatId.
     */
    var conversationId: String?= null

    /**
     * Recomputed by updateBotHandOff on every list update; the bot transfer bar shows only while
     * this is true and the device is online.
     */
    private var canHandOff: Boolean = false

    /**
     * Copied from the newest bot message's hand-off configuration and shown as the transfer bar's
     * text when not empty.
     */
    private var handOffText : String?= null

    /**
     * Label for the transfer accept button, taken from the same hand-off configuration as
     * handOffText.
     */
    private var handOffAcknowledgement: String? = null

    /**
     * The five-second wait started by waitForTriggerIfNeeded. onDestroyView cancels it, and its
     * completion handler clears the current trigger-waiting chat.
     */
    var pollingJob: Job? = null

    /**
     * True while the connected banner's four-second show and hide sequence runs; later calls
     * during that time only change the banner's name text.
     */
    private var isConnectedBannerShown: Boolean = false

    /**
     * Server time captured when a voice recording starts; startRecording puts it in the voice
     * note's file name.
     */
    private var lastTypingTime: Long? = null

    /**
     * Becomes true after the first transcript sync in initializeRecyclerView or after the scroll
     * listener's sync. While it is false, reaching the oldest row asks for one sync flagged with
     * status true.
     */
    private var isPendingQuestionSent: Boolean = false

    /**************************************************
     ****************Declaring Objects*****************
     **************************************************/

    /*
     *
     * This holds the reference to all the views used in ChatFragment
     *
     * */
    lateinit var chatViewHolder: ChatViewHolder

    /**
     * Taken from the activity's ViewModelProvider in onCreateView, so other fragments of the same
     * activity get the same instance. It must be set before any flow, message or sync call.
     */
    lateinit var chatViewModel: ChatViewModel

    /**
     * Created in initializeRecyclerView with an empty list; null until then, so the adapter calls
     * made earlier do nothing.
     */
    internal var messagesAdapter: MessagesAdapter? = null

    /*
     *
     * This holds the reference to the SalesIQChat object.
     *
     * */
    var salesIQChat: SalesIQChat? = null

    /**
     * The host AppCompatActivity's support action bar, read in onActivityCreated. All title
     * changes go through it and are skipped when the host has none.
     */
    internal var actionBar: ActionBar? = null

    internal var toolbar: Toolbar? = null

    /**
     * PredictHandler started by onTextChanged; once started it reposts itself every 3000 ms.
     */
    private var predictHandler: Handler? = null

    /**
     * PendingActionHandler. isInputBlocked schedules message 0 on it for the moment a pending bot
     * action's wait runs out, so the input bar is redrawn.
     */
    private var handler: Handler? = null

    /**
     * Countdown for status 2 chats, built by startEndChatTimer; onPause cancels it and doOnResume
     * builds it again.
     */
    internal var endChatTimer: EndChatTimer? = null

    /**
     * Queue countdown built by startQueueTimer; updateQueueLayout and onPause cancel it.
     */
    internal var queueTimer: QueueTimer? = null

    /**
     * Countdown built by startWaitingTimer; its finish sends the chat as missed through
     * onWaitingTimerFinish.
     */
    internal var chatWaitingTimer: ChatWaitingTimer? = null

    /**
     * The recorder for the voice note in progress; stopRecording stops it, releases it and sets
     * this back to null.
     */
    private var audioRecorder: WavAudioRecorder? = null

    /**
     * File Uri of the voice note being recorded. The ACTION_UP branch of onTouch renames that file
     * and shares it.
     */
    private var attachmentUri: Uri?= null

    private var recording: Boolean = false

    /**
     * A quarter of the full display width, set on ACTION_DOWN. Dragging this far from the
     * touch-down point cancels the recording.
     */
    private var slideToCancelDistance: Int = 0

    private var recordTickCount: Int = 0

    /**
     * Wall-clock millis when the record timer started; RecordAudioHandler shows the time elapsed
     * since then. Zero means no timer.
     */
    private var recordStartTime = 0L

    //Record options
    private var recordTicks: Int = 0

    private var isChatEnded: Boolean = false

    /**
     * Created in initializeChatView. Before that, startRecordTimer's first tick goes nowhere.
     */
    private var recordAudioHandler: RecordAudioHandler? = null

    /*
     *
     * This will hold the instance of the dialog which is shown when clicked on attachment icon
     *
     * */
    private var attachmentDialog: AlertDialog? = null

    /**
     * Read from the "chid" argument in onCreateView; initChatView loads the chat with it and
     * refuses to continue while it is null.
     */
    var chatId: String? = null

    /**
     * The last trimmed text sent to PredictMessageStatus. It is cleared on every send, and
     * onTextChanged only restarts the predict loop while it is empty.
     */
    private var inputText : String = ""

    /**
     * A voice note lasts at most 3600 ticks of 100 ms, six minutes.
     */
    private val maxRecordTicks = 3600

    /**
     * Set to false by onReopenClicked, so handleBottomView no longer hides the input bar of a
     * closed chat the visitor chose to reopen. Each send sets it back to true.
     */
    private var isAutoScrollEnabled = true

    /**
     * Loads older messages when the reversed list is scrolled to its last index.
     */
    private var messagesScrollListener = MessagesScrollListener()

    /**
     * Registered when the fragment is built, as activity-result launchers must be. A grant retries
     * takePicture through onCameraPermissionResult.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onCameraPermissionResult(this, granted)
        }

    /**
     * Launched from onTouch when the microphone permission is missing. The result only shows a
     * toast or a settings dialog; the visitor then presses again to record.
     */
    private val audioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onRecordAudioPermissionResult(this, granted)
        }

    /**
     * Turns JsonObject values into Message.Meta through fromJsonSafe, and turns responded messages
     * into JSON for the card_data field.
     */
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Lazy caches its first result: if the first access happens without a context, the value stays
     * null and the banner appears without the slide.
     */
    private val _slideUpAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_up)
        }
    }

    /**
     * Slide-down animation for hiding the connected banner, with the same one-time null rule as
     * the slide-up.
     */
    private val _slideDownAnimation: Lazy<Animation?> = lazy {
        context?.let {
            AnimationUtils.loadAnimation(it, R.anim.siq_slide_down)
        }
    }

    /**
     * Not registered on its own; chatReceiver forwards to it. Each intent is handled in
     * lifecycleScope, so handling stops with the fragment.
     */
    private val mobilistenBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch { handleMobilistenBroadcast(this@ChatFragment, intent) }
        }
    }

	private var wavAudioRecorder: WavAudioRecorder? = null

    /**
     * True from startRecording until stopRecording. handleBottomView keeps the record layout on
     * screen while it is set, and ACTION_UP only sends a note that was recording.
     */
    private var isRecording = false

    private var recordMillis: Int = 0

    /**
     * Gates RecordAudioHandler: once stopRecordTimer clears it, the next tick does not post
     * another.
     */
    private var isRecordTimerRunning = false

    private var recordAudio: Boolean = false

    /**
     * Read-only view of salesIQChat used by the listeners and helpers.
     */
    internal val chat: SalesIQChat? get() = salesIQChat

    /**
     * True when either the screen-level or the global trigger-waiting chat is set.
     */
    private val containsTrigger: Boolean
        get() = ConversationsUtil.currentTriggerWaitingChat != null || ConversationsUtil.globalTriggerWaitingChat != null

    private lateinit var showBannerAnimation: Lazy<Animation>

    private lateinit var hideBannerAnimation: Lazy<Animation>

    /**
     * Raw X of the finger at ACTION_DOWN; the slide-to-cancel distance is measured from here.
     */
    private var recordTouchDownX = 0

    /**
     * Registered for local "receivelivechat" broadcasts in onCreateView and unregistered in
     * onDestroyView. It stops a running smooth scroll, then passes the intent on to
     * mobilistenBroadcastReceiver.
     */
    private val chatReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (chatViewHolder.msgRecyclerView.isSmoothScrolling) {
                chatViewHolder.msgRecyclerView.stopScroll()
            }
            mobilistenBroadcastReceiver.onReceive(context, intent)
        }
    }

    /**
     * Vertical and reversed, so position 0 is the newest message at the bottom and the last index
     * is the oldest row at the top.
     */
    internal var layoutManager: LinearLayoutManager? = null

    /**
     * Builds the visitor's Question message from salesIQChat, not from the chat argument, with one
     * server time used for its id and all its time fields. Nothing happens when salesIQChat is
     * null. When the consent config is 1 and consent is not stored, the message is stored and sent
     * only after Accept. Otherwise it is stored at once. Either way the chat then starts if the
     * department is available or no embed waiting time is set; otherwise it is left as missed.
     */
    private fun checkChatConsentAndCallAddVisitor(
        chat: SalesIQChat?,
        message: String?,
        chatConsentConfig: Int,
        isAvailable: Boolean,
        respondedMessage: Message.RespondedMessage?
    ) {
        // Null when preferences cannot be read. Null is not equal to false, so the check below
        // then skips the dialog and sends directly.
        val isChatConsentGiven =
            DeviceConfig.getPreferences()?.getBoolean("chat_gdpr_consent", false)
        var question: Message? = null
        // A single timestamp reused for the message id, client time and server time keeps all of
        // them equal.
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
            // Only consent config 1 asks first; any other value sends straight away.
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
                // An empty configured consent text falls back to the bundled string.
                var chatConsentContent = LiveChatUtil.getChatConsentContent()
                if (chatConsentContent.isNullOrEmpty()) {
                    chatConsentContent = getString(R.string.livechat_gdpr_chatconsent)
                }
                val learnMore = getString(R.string.livechat_gdpr_learnmore)
                val chatConsentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                // Without a policy link the dialog shows plain text; with one, a "learn more" tail
                // is appended and made clickable.
                if (TextUtils.isEmpty(chatConsentPolicyUrl)) {

                    text?.text = chatConsentContent
                } else {
                    // The link covers everything after the separating space. For example, content
                    // "Agree" gives "Agree Learn more", and both spans run from index 6 to the
                    // end.
                    val builderSpanned =
                        SpannableString("$chatConsentContent $learnMore")
                    val clickableSpan =
                        ChatFragmentClickableSpan(chatConsentPolicyUrl, this@ChatFragment)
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
                // Configured button labels are used when present; null or empty ones fall back to
                // the bundled accept and decline strings.
                var positiveText =
                    LiveChatUtil.getChatConsentPositiveButtonContent() as CharSequence?
                var negativeText =
                    LiveChatUtil.getChatConsentNegativeButttonContent() as CharSequence?
                if (positiveText == null || positiveText.isEmpty()) {
                    positiveText =
                        activity?.getString(R.string.livechat_gdpr_chatconsent_accept)
                }
                if (negativeText == null || negativeText.isEmpty()) {
                    negativeText =
                        activity?.getString(R.string.livechat_gdpr_chatconsent_decline)
                }
                // Order on Accept: store consent, add the question, write the chat, then start it
                // or leave it as missed, and redraw the queue. The message is added asynchronously
                // here, unlike the no-dialog path.
                builder?.setPositiveButton(positiveText) { di, i ->
                    saveGdprConsent()
                    chatViewModel.addMessageAsync(question!!)
                    CursorUtility.syncConversation(this)
                    chat?.let {
                        // A department that is offline can still take the chat when no embed
                        // waiting time is configured.
                        if (isAvailable || LiveChatUtil.getEmbedWaitingTime() <= 0) {
                            sendQuestionWithConsent(chat, question!!, false)
                        } else {
                            leaveChatAsMissed(chat.chid)
                        }
                    }
                    updateQueueLayout()
                }
                // Cancelling puts the typed text back in the input so nothing is lost.
                builder?.setOnCancelListener { dialog ->
                    restoreMessageTextOnDismiss(message, dialog)
                }
                // Decline dismisses the dialog and also restores the text.
                builder?.setNegativeButton(negativeText) { di, i ->
                    onDialogButtonClick(message, di, i)
                }
                val dialog = builder?.create()
                dialog?.setOnShowListener { di ->
                    applyDialogButtonColors(dialog, this@ChatFragment, di)
                }
                dialog?.show()
            } else {
                // The question is stored before the start request goes out, so later reads by chid
                // can find it.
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
     * Converts endTime with LiveChatUtil.getInteger and gets the seconds left from
     * getTimeRemaining. Any running timer is cancelled first, so only one runs. With time left, a
     * one-second-tick timer is built; for example 45 seconds left gives a 45000 ms timer. With
     * none left, every chat except status 2 is reported as missed at once.
     */
    internal fun startWaitingTimer(startTime: Long, endTime: Long) {
        val diff = LiveChatUtil.getInteger(endTime)
        var timeDifference = LiveChatUtil.getTimeRemaining(startTime, diff)
        if(chatWaitingTimer.isNotNull()){
            chatWaitingTimer?.cancel()
        }
        if(timeDifference > 0) {
            chatWaitingTimer = ChatWaitingTimer(salesIQChat?.chid, timeDifference * 1000, 1000)
            chatWaitingTimer?.addListener(this)
            chatWaitingTimer?.start()
        }else{
            // Status 2 chats are never reported as missed from here.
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

    /**
     * Handler on the main looper that updates the bottom views for pending actions.
     */
    private inner class PendingActionHandler : Handler(Looper.getMainLooper()){
        /**
         * Any message redraws the bottom bar; isInputBlocked schedules message 0 for when a
         * pending action's window ends.
         */
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    /**
     * Runs after the chat is loaded. It creates the three main-looper handlers first, because the
     * later steps and the timers post to them. It then picks one path by salesIQChat's state: no
     * chat, status 1, 5 or 6, status 7 with a join request, or status 2. Finally it records the
     * current chat id globally.
     */
    private suspend fun initializeChatView() {
        handler = PendingActionHandler()
        predictHandler = PredictHandler()

        recordAudioHandler = RecordAudioHandler()

        if(chatViewHolder.bottomLayout.isNotNull()){
            // Dark themes hide the separator above the input bar; others show it.
            if (ResourceUtil.getThemeName(chatViewHolder.bottomLayout.context).equals("DARK", ignoreCase = true)){
                chatViewHolder.separatorView.visibility = View.GONE
            } else {
                chatViewHolder.separatorView.visibility = View.VISIBLE
            }
        }

        // With no chat yet, the list is shown empty, a question from the arguments or the visitor
        // profile goes into the input, and the screen is drawn.
        if (!salesIQChat.isNotNull()) {
            chatViewHolder.messageLoadingView.visibility = View.GONE
            chatViewHolder.chatMessagesParentView.visibility = View.VISIBLE
            val question = prefillQuestion()
            refreshChatUI()

            if (salesIQChat == null || (salesIQChat?.status != 2 && salesIQChat?.status != 7)) {
                // The app status is fetched only when an offline message may apply and neither
                // conversations nor articles are enabled.
                if (SalesIQCache.canShowOfflineMessage() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    GetAppStatus(LiveChatUtil.getAppID()).start()
                }
            }
            // The form is read before the visitor's first question, so that question takes the form's path.
            if (LiveChatUtil.isFormEnabled()) LiveChatUtil.syncFormConfiguration {}
            val salesIQForm = SalesIQCache.getSalesIQForm()
            val salesIQFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
            // True when no form exists or either form has a single department. Such questions go
            // straight to sendTextMessage; otherwise they go through the form path in
            // sendEnteredMessage.
            val hasOnlySingleDepartment = (salesIQFormMessage == null && salesIQForm == null) ||
                    LiveChatUtil.hasOnlySingleDepartment(salesIQFormMessage) ||
                    LiveChatUtil.hasOnlySingleDepartment(salesIQForm)

            // Only a question passed in the arguments is sent automatically; one taken from the
            // visitor profile only fills the input.
            if (question.isNotNull()) {
                val currentQuestion = arguments?.getString("question", null)
                if (currentQuestion.isNotNull()) {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        askGdprConsentPopUp(
                            question
                        ) { di, id ->
                            onConsentClick(hasOnlySingleDepartment, question, di, id)
                        }
                    } else if (LiveChatUtil.isFormEnabled() && !hasOnlySingleDepartment) {
                        sendEnteredMessage(question)
                    } else {
                        sendTextMessage(question)
                    }
                }
            }
        } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 6) {
            // A chat without a visitor id is not yet on the server, so the view model merges the
            // saved draft into the conversation.
            if (salesIQChat.isNotNull() && salesIQChat?.visitorid == null) {
                chatViewModel.loadDraftIntoConversation()
            }
            val question = chatViewModel.getQuestion(salesIQChat!!.chid)
            // A stored question that has not failed, for a chat not yet on the server, is pushed
            // on unless a form step is in progress.
            if (salesIQChat?.visitorid == null && question.isNotNull() && question?.status != Message.Status.Failure) {
                if (!LiveChatUtil.isFormContextStarted()) {
                    val departmentEntity = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
                    // An offline department with an embed waiting time makes the chat missed
                    // instead of starting it.
                    if ((!departmentEntity.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0)) {
                        leaveChatAsMissed(salesIQChat!!.chid)
                    } else if (salesIQChat?.chid.isNotNull() && !"temp_chid".equals(salesIQChat?.chid, ignoreCase = true) && !"trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
                        // Skips the join when one is already held by LDChatConfig or already
                        // requested, so the join is not sent twice.
                        if (LDChatConfig.getJoinProActive() == null && !SalesIQCache.isJoinProactiveRequested()) {
                            joinProActiveChat(salesIQChat)
                        }
                    } else if (("temp_chid".equals(salesIQChat?.chid, ignoreCase = true) || "trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true))) {
                        if (salesIQChat?.deptid.isNotNull()) {
                            CursorUtility.syncConversation(salesIQChat)
                            sendQuestionWithConsent(salesIQChat, question, false)
                        }
                    }
                }
            } else {
                // A question argument for a chat that is already known becomes a new Question
                // message and is sent with insertMessage set, so it is also stored.
                if (arguments?.getString("question").isNotNull()) {
                    if (salesIQChat?.chid != null) {
                        val message = createMessage(salesIQChat, requireArguments().getString("question"), messageType = Message.Type.Question)
                        sendQuestionWithConsent(salesIQChat, message, true)
                    }
                } else if (salesIQChat.isNotNull()) {
                    // Chats not yet on the server get the question from the arguments or the
                    // visitor profile put back in the input.
                    if (salesIQChat!!.visitorid.isNull()) prefillQuestion()
                }
            }
        } else if (salesIQChat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
            // A status 7 chat opened to join gets the consent dialog, or joins at once when no
            // consent is needed.
            showChatConsentDialog(salesIQChat, LiveChatUtil.getChatConsentConfig())
        } else if (salesIQChat?.status == 2) {
            if (LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
                // The socket is connected first so the join runs on a live connection.
                LDChatConfig.connectToWMS()
            }
            takeIf { salesIQChat?.chid.isNotNull() && salesIQChat?.visitorid.isNotNull() }?.apply {
                chatViewModel.join(salesIQChat?.chid!!, salesIQChat?.visitorid!!)
            }
        }

        // A chat with no record is reported as "temp_chid".
        if (salesIQChat.isNotNull()) {
            LiveChatUtil.setCurrentChatPKID(salesIQChat?.pkid)
            LiveChatUtil.setCurrentChatID(salesIQChat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    /**
     * Cancel handler of the department list. The question goes back in the input. A status 6 chat
     * keeps its record with the question cleared; any other chat's local row is deleted and
     * salesIQChat is set to null, so the next send starts over.
     */
    private fun onQuestionDialogDismiss(di: DialogInterface) {
        setMessageText(chatViewHolder.msgEditText, salesIQChat?.question)
        if (salesIQChat?.status == 6) {
            salesIQChat?.question = ""
        } else {
            updateSendButton(false)
            activity?.contentResolver?.let {
                CursorUtility.delete(
                    it,
                    ZohoLDContract.ChatConversation.contenturi,
                    "CHATID=?",
                    arrayOf(salesIQChat?.chid)
                )
            }
            salesIQChat = null
        }
    }

    private fun restoreMessageTextOnDismiss(question: String?, di: DialogInterface) {
        setMessageText(chatViewHolder.msgEditText, question)
    }

    /**
     * Accept of the consent dialog from initializeChatView: stores consent, then sends through the
     * form path unless the form has a single department.
     */
    private fun onConsentClick(hasOnlySingleDepartment: Boolean, question: String, di: DialogInterface, id: Int) {
        saveGdprConsent()
        if (LiveChatUtil.isFormEnabled() && !hasOnlySingleDepartment) {
            sendEnteredMessage(question)
        } else {
            sendTextMessage(question)
        }
    }

    /**
     * Acts only on errors for the chat on screen. An invalid conversation id also deletes the
     * local conversation. The dialog is posted with runOnUiThread because it must run on the main
     * thread.
     */
    private fun handleChatError(chatId: String?, errorCode: Int) {
        if (salesIQChat.isNotNull()) {
            if (salesIQChat?.chid.equals(chatId)) {
                if (errorCode == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code) {
                    CursorUtility.deleteConversation(
                        ZohoLiveChat.getApplicationManager()?.application?.contentResolver, LiveChatUtil.getString(salesIQChat?.visitorid), chatId, true, false
                    )
                }
                activity?.runOnUiThread(
                    { showConversationDeletedDialog(errorCode, this) }
                )
            }
        }
    }

    /**
     * Decline of the consent dialog: dismisses it and puts the question back in the input.
     */
    private fun onDialogButtonClick(question: String?, di: DialogInterface, id: Int) {
        di.dismiss()
        setMessageText(chatViewHolder.msgEditText, question)
    }

    /**
     * Order matters: the list gets its adapter and scroll listener before any data, the chat is
     * read from storage on the IO dispatcher, and the view model is told the conversation last,
     * which makes its flows emit. A conversation id takes priority over a chat id. Chats on the
     * server, or in status 7, get a first bottom sync, forced for status 7, and
     * isPendingQuestionSent is set so the scroll listener does not repeat it.
     */
    private suspend fun initializeRecyclerView(selectedScreenConvId: String?, selectedScreenChid: String?) {
        // The list is vertical, and the layout is reversed so the list fills from the bottom.
        // The adapter is given the same reverseLayout flag so both agree on item order.
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true).apply {
            messagesAdapter = MessagesAdapter(emptyList(), salesIQChat, reverseLayout, this@ChatFragment)
            messagesAdapter?.setWidgetListener(this@ChatFragment)
        }
        chatViewHolder.chatRecyclerView.layoutManager = layoutManager
        chatViewHolder.chatRecyclerView.adapter = messagesAdapter
        chatViewHolder.chatRecyclerView.addOnScrollListener(messagesScrollListener)
        withContext(Dispatchers.IO) {
            salesIQChat = if (selectedScreenConvId.isNotNull()) {
                LiveChatUtil.getChatFromConvID(selectedScreenConvId)
            } else {
                LiveChatUtil.getChat(selectedScreenChid)
            }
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
                isPendingQuestionSent = true
            }
        }
        salesIQChat?.apply {
            chatViewModel.setAndRefreshCurrentConversationData(convID, chid)
        }
    }

    /**
     * Only the invalid-conversation code produces text; every other code leaves both strings empty
     * and no dialog appears. That code also marks the chat as status 4 in memory. Tapping OK or
     * dismissing the dialog both finish the activity.
     */
    private fun showConversationDeletedDialog(status: Int, chatFragment: ChatFragment) {
        var dialogMessage = ""
        var dialogButtonText = ""
        if (status == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code) {
            dialogMessage = chatFragment.getString(R.string.mobilisten_conversation_deleted)
            dialogButtonText = chatFragment.getString(R.string.mobilisten_common_okay)
            chatFragment.salesIQChat?.status = 4
        }

        if (dialogMessage.isNotEmpty() && dialogButtonText.isNotEmpty()) {
            if (chatFragment.view.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatFragment.view)
            }
            chatFragment.showTextDialog(dialogMessage, dialogButtonText, { dialog, which ->
                finishActivity(chatFragment, dialog, which)
            }, { dialog ->
                finishActivity(chatFragment, dialog, 0)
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

    /**
     * Same result as trimming characters up to ' ' and testing for empty. For "  hi " the start
     * moves to 2 and the end to 3, leaving "hi", so it returns false; for "   " the start passes
     * the end and it returns true.
     */
    private fun isMessageEmpty(): Boolean {
        val message = chatViewHolder.msgEditText.text.toString()
        var startIndex = 0
        var lastIndex = message.length - 1
        var proceed = true

        // Skips characters up to ' ' at both ends of the text
        while (startIndex <= lastIndex) {
            // The first phase walks forward from the start; after the first non-space it switches
            // to walking back from the end.
            val actualIndex = if (!proceed) lastIndex else startIndex
            val isSpace = message[actualIndex] <= ' '

            if (proceed) {
                if (isSpace) startIndex++
                else proceed = false
            } else {
                if (isSpace) lastIndex--
                else break
            }
        }
        return message.subSequence(
            startIndex,
            lastIndex + 1
        ).toString().isEmpty() // false when text is available
    }

    @Suppress("UNUSED_PARAMETER")
    private fun finishActivity(chatFragment: ChatFragment, dialog: DialogInterface, which: Int) {
        chatFragment.activity?.finish()
    }

    /**
     * With consent config 1 and no stored consent, asks first: Accept stores consent and joins
     * through refreshChat, Decline reports the chat as missed. In every other case, including
     * unreadable preferences, it joins directly when a chat exists.
     */
    private fun showChatConsentDialog(chat: SalesIQChat?, chatConsent: Int) {
        val sharedPreferences = DeviceConfig.getPreferences()
        val isAccepted = sharedPreferences?.getBoolean("chat_gdpr_consent", false)

        if (chatConsent == 1 && isAccepted == false) {
            val alertDialog =
                activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

            val inflater = activity?.layoutInflater
            val dialogLayout = inflater?.inflate(R.layout.siq_dialog_textview, null)
            alertDialog?.setView(dialogLayout)

            alertDialog?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

            val chatConsentTextView = dialogLayout?.findViewById<TextView>(R.id.siq_dialog_textview)
            chatConsentTextView?.movementMethod = LinkMovementMethod.getInstance()

            val chatConsentContent = getString(R.string.livechat_gdpr_chatconsent)
            val learnMoreText = getString(R.string.livechat_gdpr_learnmore)

            val chatPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()

            if (chatPolicyUrl.isNullOrEmpty()) {
                chatConsentTextView?.text = chatConsentContent
            } else {
                val consentSpannable =
                    SpannableString("$chatConsentContent $learnMoreText")
                // Tapping "learn more" opens the policy link with ACTION_VIEW from the widget's
                // context.
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(chatPolicyUrl)))
                    }
                }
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

            // onChatConfirmClick stores consent, joins the chat and dismisses the dialog.
            alertDialog?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { dialog, which ->
                onChatConfirmClick(chatFragment, chat, dialog, which)
            }

            // endWaitingChat sends a missed-visitor request for the chat and dismisses the dialog.
            alertDialog?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, which ->
                endWaitingChat(chat, chatFragment, dialog, which)
            }

            val dialog = alertDialog?.create()
            dialog?.setOnShowListener { dialogInterface ->
                applyDialogButtonColors(dialog, chatFragment, dialogInterface)
            }
            dialog?.show()
        } else {
            chat?.let { refreshChat(it) }
        }
    }

	/**
	 * Builds the adapter rows from the stored messages, newest first. It adds a typing bot row
	 * while a trigger bot is pending, and null rows while top or bottom syncs are unfinished. It
	 * applies them by diff or by a full refresh and keeps the scroll position when the newest row
	 * was visible. An empty list for a real chat swaps in the loading view. Every path ends by
	 * redrawing the bottom bar and the bot hand-off bar.
	 */
	@SuppressLint("NotifyDataSetChanged")
	private fun loadMessagesToAdapter(
		messages: List<Message>,
		updateWithDiffUtil: Boolean = true
	) {
		messagesAdapter?.let {
			// The adapter takes the current chat whenever its own chat is missing or has another
			// chid.
			if (!(it.salesIQChat != null && salesIQChat?.chid == it.salesIQChat?.chid)) {
				if (salesIQChat != null) {
					it.salesIQChat = salesIQChat
				}
			}
			// True when item 0, the newest row at the bottom of the reversed list, is visible;
			// only then is the saved layout state restored after the update.
			val isScrolledToTop = layoutManager?.findFirstVisibleItemPosition() == 0
			val data = messages.toMutableList<Message?>()
			salesIQChat.let { chat ->
				if (chat == null || chat.status == 1 || chat.status == 6 || chat.status == 5) {
					// With no chat yet, or status 1, 5 or 6, a pending trigger bot gets a typing
					// row at index 0, which is the bottom of the list.
					if (ConversationsUtil.currentTriggerWaitingChat?.botId != null || ConversationsUtil.globalTriggerWaitingChat?.botId != null) {
						val timeInMillis = LDChatConfig.getServerTime()
						val botName = ConversationsUtil.currentTriggerWaitingChat?.botName
						// Placeholder bot message shown while the triggered chat is waiting
						val dummyMessage = Message(
							null,
							null,
							"temp_chid",
							Message.Type.Text,
							Message.Status.Sending,
							timeInMillis.toString(),
							timeInMillis.toString(),
							null,
							null,
							timeInMillis,
							timeInMillis,
							ConversationsUtil.currentTriggerWaitingChat?.botId ?: "bot",
							botName,
							botName
						).copy(sender = "bot", isBot = true, isTyping = true)
						data.add(0, dummyMessage)
					}
				} else {
					val syncedData = chatViewModel.syncedMessageDataStateFlow.value

					// Sorting by sequenceId descending and taking the last gives the oldest
					// message. For sequenceIds 5, 3 and 2 the oldest is 2, so a null row is
					// appended at the top; when the oldest is 1 nothing older exists and no row is
					// added.
					if ((syncedData.isTopSyncCompleted == false) && (messages.sortedByDescending { message -> message.sequenceId }.lastOrNull()?.sequenceId != 1L)) {
						data.add(null)
					}
					// An unfinished bottom sync adds a null row at index 0, below the newest
					// message.
					if (!syncedData.isBottomSyncCompleted) {
						data.add(0, null)
					}
				}
			}
			// The layout state is saved before the data changes so it can be restored afterwards.
			val recyclerViewState =
				chatViewHolder.chatRecyclerView.layoutManager?.onSaveInstanceState()

			// The diff path is the default; the view-model lambda passes false for a full
			// notifyDataSetChanged.
			if (updateWithDiffUtil) {
				it.updateDataWithDiffUtil(data)
			} else {
				it.updateData(data)
				it.notifyDataSetChanged()
			}
			if (isScrolledToTop) {
				chatViewHolder.chatRecyclerView.layoutManager?.onRestoreInstanceState(
					recyclerViewState
				)
			}
			// The check uses the chatId field. Any real chat with no rows shows the loading view,
			// still refreshes the bottom bar and hand-off, and returns early.
			if (chatId != "temp_chid" && it.getItemCount() == 0) {
				chatViewHolder.messageLoadingView.visibility = View.VISIBLE
				chatViewHolder.chatMessagesParentView.visibility = View.GONE
				handleBottomView()
				updateBotHandOff(messages)
				return
			} else {
				chatViewHolder.messageLoadingView.visibility = View.GONE
				chatViewHolder.chatMessagesParentView.visibility = View.VISIBLE
			}
		}
		handleBottomView()
		updateBotHandOff(messages)
	}

	/**
	 * One-button alert; the optional listener runs when OK is tapped.
	 */
	internal fun showFileSizeLimitExceededDialog(positiveButtonOnClickListener: DialogInterface.OnClickListener? = null) {
		activity?.let {
			MobilistenAlertDialog.displayAlertDialog(
				it,
				getString(R.string.mobilisten_file_upload_size_limit_exceeded),
				positiveButtonText = getString(R.string.mobilisten_common_okay),
				positiveButtonClickListener = positiveButtonOnClickListener
			)
		}
	}

	// Puts the question passed in the arguments (or the visitor's question) into the message field
	private fun prefillQuestion(): String? {
		// The "question" argument wins over the visitor's stored question; null leaves the input
		// unchanged.
		val question = arguments?.getString("question", null) ?: ZohoLiveChat.Visitor.getQuestion()
		if (question != null) {
			setMessageText(chatViewHolder.msgEditText, question)
		}
		return question
	}

	/**
	 * Reads the "trigger_temp_chid" chat on the IO dispatcher. If it exists, the adapter,
	 * conversationId and chatId follow it, the view model switches to it with no conversation id,
	 * and the resume steps run.
	 */
	internal suspend fun loadTriggeredChat() {
		withContext(Dispatchers.IO) {
			salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
		}
		salesIQChat?.let {
			messagesAdapter?.salesIQChat = salesIQChat
			conversationId = salesIQChat?.convID
			chatId = salesIQChat?.chid
			chatViewModel.setAndRefreshCurrentConversationData(null, "trigger_temp_chid")
			doOnResume()
		}
	}

	/**
	 * Shown when a new question comes in while a form is still in progress. OK dismisses it and
	 * also triggers the activity's back press.
	 */
	private fun showFormAlertDialog() {
		val alertMsg = this.getString(R.string.livechat_messages_form_alert_message)
		val dialogBuilder = activity?.let {
			MobilistenAlertDialog.getAlertDialogBuilder(it)
		}
		dialogBuilder?.setMessage(alertMsg)
		dialogBuilder?.setPositiveButton(R.string.livechat_common_ok) { dialogInterface, _ ->
			dialogInterface.dismiss()
			activity?.onBackPressed()
		}
		val alert = dialogBuilder?.create()
		alert?.setOnShowListener {
			styleDialogButtons(alert, this, it)
		}
		alert?.show()
		// The message view exists only after show, so the font is set afterwards.
		val messageView = alert?.findViewById<TextView>(android.R.id.message)
		messageView?.typeface = DeviceConfig.getRegularFont()
	}

	/**
	 * A null chat is ignored. When consent is required, the chat starts only after Accept stores
	 * consent.
	 */
	private fun sendQuestionWithConsent(chat: SalesIQChat?, question: Message?, insertMessage: Boolean) {
		if (chat == null) return
		if (LiveChatUtil.requireChatGDPRConsent()) {
			askGdprConsentPopUp(question?.message) { _, _ ->
				saveGdprConsent()
				handleChatStart(chat, question, insertMessage)
			}
		} else {
			handleChatStart(chat, question, insertMessage)
		}
	}

	/**
	 * Needs a department id; otherwise nothing happens. The stored proactive question time
	 * defaults to "". When the socket is connected the request starts now; otherwise the socket is
	 * connected and the request is stored with setJoinProActive, which initializeChatView checks
	 * so it does not request again.
	 */
	private fun joinProActiveChat(chat: SalesIQChat?) {
		if (chat != null && chat.deptid != null) {
			val proactiveQuestionTime = DeviceConfig.getPreferences()
				?.getString("proactive_question_time", "")
			val joinProactive =
				JoinProActiveChat(chat.question, proactiveQuestionTime, chat.chid, chat.convID)
			if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
				joinProactive.start()
			} else {
				LDChatConfig.connectToWMS()
				LDChatConfig.setJoinProActive(joinProactive)
			}
		}

	}

    /**
     * Three collectors run in lifecycleScope. The two collectLatest calls drop an unfinished
     * update when a newer value arrives; transfer progress uses collect, so every value is
     * handled. The lambda registered last reloads the list with a full refresh, and only once a
     * chat is loaded.
     */
    private fun collectDataFromViewModel() {
        // Collect messages state
        lifecycleScope.launch {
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

    /**
     * Reads the chat again from storage by id. A chat with a department and a status other than 7
     * clears the input and is sent to the view model with the page title. Otherwise an
     * "onInvalidOperation" broadcast goes out and the ongoing add-visit request id is cleared.
     */
    private fun leaveChatAsMissed(chatId: String) {
        val chat = LiveChatUtil.getChat(chatId)
        // Status 7 marks a chat that can no longer be left as missed
        if (chat != null && chat.deptid.isNotNull() && chat.status != 7) {
            chatViewHolder.msgEditText.setText("")
            chatViewModel.leaveAsMissedConversation(
                chat.chid,
                chat.convID,
                chat.deptid!!,
                chat.question,
                ZohoSalesIQ.Tracking.getPageTitle(activity)
            )
        } else {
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

    /**
     * Colours and sets the font of the positive button only. showFormAlertDialog resolves to this
     * version because it passes the fragment; the companion version takes a Context.
     */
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
     * A grant does nothing here, so the visitor presses again to record. A denial with rationale
     * shows a toast; a permanent denial shows the settings dialog with code 305.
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
     * Bottom sheet with resend, copy and delete for a failed message. Resend is hidden for status
     * 3 and 4 chats. Text and Question messages can be copied and are resent through the full send
     * logic; other types are retried through the view model. Delete always removes the message,
     * and dark themes tint the icons.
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

        deleteImageView?.setColorFilter(Color.RED)


        val resendTextView = contentView?.findViewById<TextView>(R.id.siq_resend_textview)
        resendTextView?.typeface =
            DeviceConfig.getRegularFont()
        val copyTextView = contentView?.findViewById<TextView>(R.id.siq_copy_textview)
        copyTextView?.typeface =
            DeviceConfig.getRegularFont()
        val deleteTextView = contentView?.findViewById<TextView>(R.id.siq_delete_textview)
        deleteTextView?.typeface =
            DeviceConfig.getRegularFont()
        if (salesIQChat.isNotNull() && (salesIQChat?.status == 4 || salesIQChat?.status == 3)) {
            resendBtn?.visibility = View.GONE
        }
        if (message.messageType == Message.Type.Question || message.messageType == Message.Type.Text) {
            copyBtn?.visibility = View.VISIBLE
            resendBtn?.setOnClickListener { view ->
                onSendMessageClick(
                    message,
                    dialog,
                    resendBtn,
                    view
                )
            }
            copyBtn?.setOnClickListener { view ->
                copyMessageToClipboard(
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
                    resendBtn,
                    dialog,
                    view
                )
            }
        }
        deleteBtn?.setOnClickListener { view ->
            onDeleteMessageClick(
                message,
                dialog,
                view
            )
        }
        if (contentView != null) {
            dialog?.setContentView(contentView)
        }
        dialog?.show()
    }

    /**
     * Runs on every resume and after initChatView, in lifecycleScope. It marks the chat screen as
     * live, then, for chats not in status 4, sends any pending question or form intro on the IO
     * dispatcher. It then restarts the end-chat, queue or waiting timer and puts back the stored
     * draft. Without a chat it stops after marking the screen live.
     */
    private fun doOnResume(){
        lifecycleScope.launch {
            updateQueueLayout()
            handleBottomView()
            DeviceConfig.setChatUILive(true)
            DeviceConfig.setChatUiOpening(false)
            if (DeviceConfig.getChatUIListener() != null) {
                DeviceConfig.getChatUIListener()?.onChatUIOpened(true)
            }
            // The live chat id is reported for every chat except status 4, with "temp_chid" when
            // there is none.
            if (salesIQChat == null || salesIQChat?.status != 4) {
                DeviceConfig.setChatUILive(true, if (salesIQChat.isNotNull()) salesIQChat?.chid else "temp_chid")
            }
            if (salesIQChat == null) return@launch
            // Marks the newest unread agent message as read on the server when the chat allows it.
            readMessageInServerIfPossible()
            if (salesIQChat?.status != 4) {
                withContext(Dispatchers.IO){
                    if(context != null) {
                        // A chat whose start is on its way, or that the server took since the screen read it, is left to
                        // the start's reply: acting on it here would start it again or store the old copy over the new.
                        salesIQChat?.takeUnless { it.convID == SalesIQCache.getOnGoingAddVisitRequestId() || LiveChatUtil.getChatFromConvID(it.convID)?.visitorid != it.visitorid }?.let { chat ->
                            saveGdprConsent()
                            // Form rules, in order: a non-conversation form with several
                            // departments gets the intro, and with one it sends the stored
                            // question. A conversation form with no current step sends the stored
                            // question. With a step, a single department sends the answer and
                            // several get the intro. With no form at all, the stored question is
                            // sent.
                            val salesIQForm: SalesIQForm? = SalesIQCache.getSalesIQForm()
                            if (salesIQForm != null) {
                                if (!"conversation".equals(salesIQForm.formType, ignoreCase = true) && context != null) {
                                    if (!LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getSalesIQForm())) {
                                        addFormIntroMessage(trigger=false)
                                    } else getQuestionFromDbAndSend()
                                } else if (SalesIQCache.getCurrentSalesIQFormMessage() == null) {
                                    getQuestionFromDbAndSend()
                                } else {
                                    if (LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getCurrentSalesIQFormMessage())) {
                                        sendFormMessage(salesIQForm)
                                    } else addFormIntroMessage(trigger=false)
                                }
                            } else getQuestionFromDbAndSend()
                        }
                    }
                }
            }
            // Only status 2 chats carry an end-chat countdown.
            if (salesIQChat?.status == 2) {
                startEndChatTimer(salesIQChat!!.timerStartTime, salesIQChat!!.timerEndTime)
            }
            if (salesIQChat?.status == 1 || salesIQChat?.status == 5 || salesIQChat?.status == 2) {
                if (salesIQChat!!.canShowQueue()) {
                    // The queue length is position times the per-position time; for example
                    // position 3 and 60 give 180.
                    startQueueTimer(salesIQChat!!.queueStartTime, LiveChatUtil.getInteger(salesIQChat!!.queuePosition * salesIQChat!!.queueEndTime).toInt())
                } else if(salesIQChat?.status != 2 && salesIQChat!!.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0){
                    startWaitingTimer(salesIQChat!!.waitingTimerStartTime,LiveChatUtil.getEmbedWaitingTime())
                }
            }
            // A non-empty stored draft goes back in the input before the buttons are refreshed.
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
     * Resend from the failed-message sheet. The message is first marked Sending. Status 2, 3 and 4
     * chats send it straight to the chat. Otherwise the form setup decides between a form answer,
     * the intro again, or a restart with the question: the message itself if it is a Question, or
     * the stored question. Offline shows a toast and leaves the sheet open.
     */
    private fun onSendMessageClick(message: Message, dialog: BottomSheetDialog?, layout: LinearLayout, view: View) {
        if (DeviceConfig.isConnectedToInternet()) {
            salesIQChat?.chid?.let { chid -> chatViewModel.updateMessageStatus(chid, message.getId(), Message.Status.Sending) }
            val salesIQForm: SalesIQForm? = SalesIQCache.getSalesIQForm()
            if (salesIQChat?.status == 2 || salesIQChat?.status == 3 || salesIQChat?.status == 4) {
                sendMessageToChat(salesIQChat, message)
            } else if (salesIQForm == null || "conversation".equals(salesIQForm.formType, ignoreCase = true)) {
                if (SalesIQCache.getCurrentSalesIQFormMessage() != null) {
                    if (LiveChatUtil.hasOnlySingleDepartment(SalesIQCache.getCurrentSalesIQFormMessage())) {
                        val sendFormMessageAPI = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), message.message, message.getId())
                        sendFormMessageAPI.setFormMessageAPIListener(this)
                        sendFormMessageAPI.start()
                    } else {
                        // With several departments the message is marked Sent and the intro is
                        // shown again so a department can be chosen.
                        salesIQChat?.chid?.let { chid -> chatViewModel.updateMessageStatus(chid, message.getId(), Message.Status.Sent) }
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

    /**
     * The chosen row is told apart by its icon. The screenshot row closes the screenshot windows
     * if a capture is running, or starts one for this chat and signals that the chat view closed.
     * Camera and file rows open their pickers. The attachment dialog is dismissed in every case.
     */
    private fun onAttachmentItemClick(adapter: AttachmentDialogAdapter, which: Int) {
        val attachmentDialog: SalesIQAttachmentDialog = adapter[which]
        if (attachmentDialog.iconResID == R.drawable.salesiq_vector_screenshot) {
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
        this.attachmentDialog?.dismiss()
    }

    /**
     * The message text is used as both the clip label and its content; the toast shows even when
     * no activity is attached.
     */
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
     * Accept of the doSendMessage consent dialog: stores consent, sends the question, redraws the
     * queue.
     */
    private fun onConfirmSendMessage(enteredConsentMessage: String, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        sendQuestionMessage(enteredConsentMessage)
        updateQueueLayout()
    }

    /**
     * Accept of the send-button consent dialog: stores consent, then sends through the form path.
     */
    private fun onConfirmSendEnteredMessage(enteredMessage: String, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        sendEnteredMessage(enteredMessage)
    }

    /**
     * Only a failed message in a loaded chat other than status 4 is retried; the sheet closes
     * either way.
     */
    private fun onRetryMessageClick(message: Message, layout: LinearLayout, dialog: BottomSheetDialog?, view: View) {
        if (DeviceConfig.isConnectedToInternet()) {
            if (message.status == Message.Status.Failure && salesIQChat.isNotNull() && salesIQChat?.status != 4) {
                onRetry(message.chatId, message.getId())
            }
        } else Toast.makeText(layout.context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Stores consent, then sends the chosen department.
     */
    private fun onDepartmentConfirmClick(department: Department, dialog: DialogInterface, id: Int) {
        saveGdprConsent()
        changeDepartment(department)
    }

    /**
     * Removes the message from storage; the list updates through the messages flow.
     */
    private fun onDeleteMessageClick(message: Message, dialog: BottomSheetDialog?, view: View) {
        chatViewModel.deleteMessage(message.chatId, message.getId())
        dialog?.dismiss()
    }

    private fun applyAccentColorToButtons(dialog: AlertDialog, dialogInterface: DialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
    }

    /**
     * The trimmed text must be non-empty and match the platform email pattern; otherwise a toast
     * asks again. A valid address gets a confirmation: Send exports the transcript, Change opens
     * the email dialog again.
     */
    private fun showEmailConfirmDialog(
        emailInput: EditText,
        fragment: ChatFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        LiveChatUtil.hideKeyboard(emailInput)
        val email = emailInput.text.toString()
        val isValidEmail =
            (email.trim().isNotEmpty()
                && Patterns.EMAIL_ADDRESS.matcher(email.trim()).find())

        if (isValidEmail) {
            val dialogBuilder =
                fragment.activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
            dialogBuilder?.setMessage(
                fragment.getString(R.string.livechat_gdpr_emailconfirm, email)
            )
            dialogBuilder?.setPositiveButton(
                R.string.livechat_gdpr_emailconfirm_send
            ) { di: DialogInterface, i: Int ->
                sendTranscriptEmail(
                    email,
                    fragment,
                    di,
                    i
                )
            }
            dialogBuilder?.setNegativeButton(
                R.string.livechat_gdpr_emailconfirm_change
            ) { di: DialogInterface, i: Int ->
                reopenEmailTranscript(
                    fragment,
                    di,
                    i
                )
            }
            val dialog = dialogBuilder?.create()
            dialog?.setOnShowListener {
                styleEmailConfirmDialog(
                    dialog,
                    fragment,
                    it
                )
            }
            dialog?.setOnDismissListener { di ->
                onDialogDismiss(
                    di
                )
            }
            dialog?.show()
        } else {
            Toast.makeText(
                fragment.context,
                R.string.livechat_messages_email_wrong,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Asks DocumentFile first. If the Uri is missing or a directory, it queries the provider's
     * SIZE column; -1 means neither gave a size. The cursor is closed either way.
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
            cursor?.close()
        }

        return fileSize
    }

    /**
     * The message is coloured with the theme's primary text colour. The positive button ends the
     * chat; the negative one only closes the dialog.
     */
    private fun showEndChatConfirmation() {
        val message =
            getString(R.string.livechat_messages_endchat_confirmation)
        val foregroundColorSpan = ForegroundColorSpan(
            ResourceUtil.getColorAttribute(
                context,
                android.R.attr.textColorPrimary
            )
        )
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
            dismissEndChatConfirmation(
                dialog!!
            )
        }
        val dialog = dialogBuilder?.create()
        dialog?.setOnShowListener { styleEndChatDialog(dialog, this, it) }
        dialog?.show()

        val messageView = dialog?.findViewById<TextView>(android.R.id.message)
        messageView?.typeface = DeviceConfig.getRegularFont()
    }

    /**
     * Exports to the single given address; errors for this chat go to handleChatError.
     */
    private fun sendTranscriptEmail(
        email: String,
        fragment: ChatFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        val emailList = ArrayList<String>()
        emailList.add(email)

        ChatTranscriptEmailExport(
            fragment.salesIQChat?.chid,
            fragment.salesIQChat?.visitorid,
            emailList
        ) { chatId: String, errorCode: Int ->
            onTranscriptExported(
                fragment,
                chatId,
                errorCode
            )
        }.start()
    }

    /**
     * Needs a connection and a chat, otherwise shows the no-internet toast. The department is
     * written to the chat, shown as a visitor message, and sent as a form answer carrying that
     * message's id so the reply can update it.
     */
    private fun changeDepartment(dept: Department) {

        if (!DeviceConfig.isConnectedToInternet() || !salesIQChat.isNotNull()) {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
            return
        }
        if (chatViewHolder.msgEditText.isNotNull()) {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
        }
        salesIQChat?.deptid = dept.id
        salesIQChat?.departmentName = dept.name
        CursorUtility.syncConversation(salesIQChat)

        val serverTime = LDChatConfig.getServerTime()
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

        val api = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), dept.name, message.id)
        api.setFormMessageAPIListener(this)
        api.start()
    }

    /**
     * A status 2 chat is closed; any other chat is reported as missed. Screenshot windows are
     * removed first and the menu is rebuilt. Offline, the dialog stays open and a toast appears on
     * the current activity.
     */
    private fun endChatAndClose(fragment: ChatFragment, dialog: DialogInterface) {
        if (DeviceConfig.isConnectedToInternet()) {
            if (fragment.salesIQChat.isNotNull()) {
                if (SystemUtil.istakescreenshot) {
                    ZohoLiveChat.getApplicationManager()?.removeAllScreenshotWindows()
                }

                if (fragment.salesIQChat != null && fragment.salesIQChat!!.status == 2) {
                    CloseChat().request(fragment.salesIQChat?.visitorid)
                } else {
                    MissedVisitor(fragment.salesIQChat?.visitorid, false).request()
                }
            }
            if (fragment.activity.isNotNull()) {
                fragment.activity?.invalidateOptionsMenu()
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

    private fun onTranscriptExported(fragment: ChatFragment, chatId: String, errorCode: Int) {
        fragment.handleChatError(chatId, errorCode)
    }

    /**
     * Without a department the start cannot proceed, so a general failure toast is shown.
     * Otherwise conversationId follows the chat and the view model starts the conversation with
     * the attender details.
     */
    private fun startConversationForChat(sChat: SalesIQChat) {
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

    private fun dismissEndChatConfirmation(dialog: DialogInterface) {
        dialog.dismiss()
    }

    private fun reopenEmailTranscript(
        fragment: ChatFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // Reopen Transcript Email Dialog
        fragment.onEmailTranscriptClick()
    }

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

    /**
     * Runs on the main thread in lifecycleScope after the input is cleared. The message is stored
     * first when addInitMessage is set; when none is given, the chat's first stored message is
     * used. An offline department with a waiting time closes the form step and leaves the chat as
     * missed. A chat without a department shows the form intro or syncs the form first; one with a
     * department starts the conversation.
     */
    private fun handleChatStart(
        sChat: SalesIQChat,
        message: Message?,
        addInitMessage: Boolean
    ) {
        lifecycleScope.launch {
            chatViewHolder.msgEditText.setText("")
            if (sChat.isNotNull()) {
                var init = message
                if (addInitMessage && init != null) {
                    chatViewModel.addMessage(init)
                }

                val dept = DepartmentsUtil.getDepartmentEntity(
                    sChat.deptid
                )
                if (init == null) {
                    init = chatViewModel.getFirstMessage(null, sChat.chid)
                }
                if (dept.isNotNull() && !dept?.isAvailable!! && LiveChatUtil.getEmbedWaitingTime() > 0) {
                    LiveChatUtil.setFormContextCompleted()
                    leaveChatAsMissed(sChat.chid)
                } else if (init.isNotNull()) {
                    if (sChat.deptid == null) {
                        if (SalesIQCache.getCurrentSalesIQFormMessage().isNotNull()) {
                            val trigger = "trigger_temp_chid".equals(
                                sChat.chid, ignoreCase = true
                            )
                            addFormIntroMessage(trigger)
                        } else if (LiveChatUtil.isFormEnabled()) {
                            // After the form sync, startAfterFormSync picks between starting and
                            // the intro.
                            LiveChatUtil.syncFormConfiguration { startAfterFormSync(sChat) }
                        }
                    } else {
                        val lastMessage = chatViewModel.getLastMessage(
                            null, sChat.chid
                        )
                        // A failed last message blocks the start, so it stays failed and can be
                        // resent.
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
     * Called after the form sync. With a current form step, a single department starts the
     * conversation and several show the intro; with no step nothing happens.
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

    /**
     * Marks recording, starts the on-screen timer and picks a file name. The name is the server
     * time plus ".mp3", or, when the chat has an attender name, "Voice_message-" followed by the
     * date and time and "_<time>.mp3". The file is made in the image cache directory and the
     * recorder writes to it.
     */
    private fun startRecording() {
        isRecording = true
        startRecordTimer()
        lastTypingTime = LDChatConfig.getServerTime()
        var recordFileName = "$lastTypingTime.mp3"
        if (isNotNull(salesIQChat?.attenderName)) {
            // The quoted part of the pattern is copied as is, so the underscore, timestamp and
            // ".mp3" end up in the name verbatim.
            val df: DateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_$lastTypingTime.mp3'", Locale.ENGLISH)
            val cal = Calendar.getInstance()
            cal.timeInMillis = lastTypingTime!!
            recordFileName = "Voice_message-" + df.format(cal.time)
        }

        // A failed createNewFile is logged and recording still goes ahead.
        val file = File(ImageUtils.fileCache.cacheDir, recordFileName)
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                LiveChatUtil.log(e)
            }
        }
        attachmentUri = Uri.fromFile(file)
        audioRecorder = WavAudioRecorder.getInstance(chatViewHolder.recordAudioAnimView, activity)
        audioRecorder?.setOutputFile(file.absolutePath)
        audioRecorder?.prepare()
        audioRecorder?.setAnimate(true)
        audioRecorder?.start()
    }

    /**
     * Clearing the flag and the pending message 0 stops the tick loop.
     */
    private fun stopRecordTimer() {
        recordStartTime = 0
        isRecordTimerRunning = false
        recordAudioHandler?.removeMessages(0)
    }

    /**
     * The recorder is stopped and released only if one exists, then dropped so the next press
     * makes a new one.
     */
    private fun stopRecording() {
        stopRecordTimer()
        isRecording = false
        if (isNotNull(audioRecorder)) {
            audioRecorder?.stop()
            audioRecorder?.release()
            audioRecorder = null
        }
    }

    /**
     * The first tick is posted at once; each tick then posts the next one 100 ms later.
     */
    private fun startRecordTimer() {
        recordStartTime = System.currentTimeMillis()
        recordMillis = 0
        isRecordTimerRunning = true
        chatViewHolder.recordTimeView.text = ""
        recordAudioHandler?.sendEmptyMessage(0)
    }

    /**
     * The record timer ticks once every 100 ms, so 23 ticks give 23 tenths.
     */
    private fun getRecordDuration(): Int = recordTicks

    /**
     * Runs on the IO dispatcher: any old photo file with the same name is deleted and an empty one
     * made. A FileProvider Uri with the package name plus ".siqfileprovider" is stored in the
     * cache for the result handler and passed as EXTRA_OUTPUT. The capture starts from the
     * activity with request code 1. A SecurityException asks for the camera permission only when
     * it is not granted.
     */
    internal fun takePicture() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val photoPath = ImageUtils.getFileFromDisk("photo_${LDChatConfig.getServerTime()}.jpg")
                if (photoPath.exists()) {
                    photoPath.delete()
                }
                photoPath.createNewFile()
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val attachmentUri = context?.let { FileProvider.getUriForFile(it, context?.packageName + ".siqfileprovider", photoPath) }
                SalesIQCache.cameraimageuri = attachmentUri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentUri)
                activity?.startActivityForResult(intent, 1)
            } catch (ae: ActivityNotFoundException) {
                // Toasts need a thread with a looper
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, R.string.livechat_messages_camera_notopen, Toast.LENGTH_SHORT).show()
                }
            } catch (e: SecurityException) {
                if (isNotNull(activity) && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission()
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
        }
    }

    internal fun openUriStream(uri: Uri?): InputStream? {
        var stream: InputStream? = null
        try {
            if (uri.toString().startsWith("content://")) {
                val resolver = activity?.contentResolver
                if (resolver != null) {
                    stream = resolver.openInputStream(uri!!)
                }
            } else {
                stream = FileInputStream(uri?.path)
            }
        } catch (t: Throwable) {
            LiveChatUtil.log(t)
        }
        return stream
    }

    private fun onDialogCancel(dialog: DialogInterface) {
    }

    private fun onDialogDismiss(dialog: DialogInterface) {
    }

    private fun tintPositiveButton(alertDialog: AlertDialog, dialog: DialogInterface) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
    }

    /**
     * ReOpen's error callback forwards here to the shared error handling.
     */
    private fun onChatError(chatId: String, errorCode: Int) {
        handleChatError(chatId, errorCode)
    }

    /**
     * Accept of the suggestion consent dialog: stores consent, sends the question with its
     * suggestion details if any, then redraws the queue.
     */
    private fun onSendMessageConfirmed(respondedMessage: Message.RespondedMessage?, message: String, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        if (isNotNull(respondedMessage)) {
            sendRespondedQuestion(message, respondedMessage!!)
        } else {
            sendQuestionMessage(message)
        }
        updateQueueLayout()
    }

    /**
     * Null when the chat is null. One time value is used for the id and all time fields; the
     * defaults give a visitor Text message in Sending state.
     */
    internal fun createMessage(chat: SalesIQChat?, message: String?, messageTime: Long = LDChatConfig.getServerTime(), messageType: Message.Type = Message.Type.Text, status: Message.Status = Message.Status.Sending): Message? {
        return chat?.let { Message.newInstance(it.convID,it.visitorid,it.chid,messageType,status,messageTime,LiveChatUtil.getString(messageTime),message,messageTime,messageTime,LiveChatUtil.getAnnonID(),LiveChatUtil.getVisitorName()) }
    }

    /**
     * The newest message's display card may carry a validation rule; with no messages nothing
     * happens. Failing text shows the rule's error as a toast. Passing text is sent as a question
     * only when it is not a form message, so for form input this call only validates.
     */
    internal fun validateAndSendMessage(enteredTextMessage: String? = null, isFormMessage: Boolean = false) {
        val messages = chatViewModel.messagesStateFlow.value
        val msg = messages?.firstOrNull() ?: return
        var isValidated = true
        var error: String? = null
        val validation = msg.meta?.displayCard?.validation
        if (validation != null && isNotNull(enteredTextMessage)) {
            isValidated = validation.validate(enteredTextMessage!!)
            error = validation.error
        }
        lifecycleScope.launch {
            if (!isValidated) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            } else if (!isFormMessage && enteredTextMessage != null) {
                sendQuestionMessage(enteredTextMessage)
            }
        }
    }

    // Shows the offline message unless the chat is in one of the live states
    internal fun updateOfflineMessageView() {
        // With conversations enabled, status 4 chats also hide the offline message.
        val showOfflineMessage = if (!LiveChatUtil.isConversationEnabled()) {
            salesIQChat?.status != 2 && salesIQChat?.status != 7 && !LiveChatUtil.getEmbedStatus() && SalesIQCache.canShowOfflineMessage()
        } else {
            salesIQChat?.status != 2 && salesIQChat?.status != 7 && salesIQChat?.status != 4 && !LiveChatUtil.getEmbedStatus() && SalesIQCache.canShowOfflineMessage()
        }
        if (showOfflineMessage) {
            chatViewHolder.offlineMessageView.visibility = View.VISIBLE
            chatViewHolder.offlineMessageView.text = context?.let { LiveChatUtil.getOfflineMessage(it) }
        } else {
            chatViewHolder.offlineMessageView.visibility = View.GONE
        }
    }

    /**
     * The input bar is hidden only while isAutoScrollEnabled is true, so after a reopen tap it
     * stays open. The reopen option needs reopen enabled and no multiple-chat restriction.
     */
    fun handleBottomView(){
        // Chats with status 4 or 3 hide the input bar and may offer the reopen option
        if ((salesIQChat.isNotNull() && (salesIQChat?.status == 4 || salesIQChat?.status == 3))) {
            if(isAutoScrollEnabled) {
                chatViewHolder.bottomLayout.visibility = View.GONE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
            }
            if (LiveChatUtil.isReopenEnabled() && !LiveChatUtil.checkMultipleChatRestriction() && isAutoScrollEnabled) {
                chatViewHolder.reopenGroup.visibility = View.VISIBLE
                chatViewHolder.reopenChatButtonText.setOnClickListener {
                    this@ChatFragment.onReopenClicked(it)
                }
            } else {
                chatViewHolder.reopenGroup.visibility = View.GONE
            }
        } else {
            chatViewHolder.reopenGroup.visibility = View.GONE
            if (!isRecording) {
                chatViewHolder.bottomLayout.visibility = View.VISIBLE
                chatViewHolder.recordAudioParentView.visibility = View.GONE
                chatViewHolder.inputParentLayout.visibility = View.VISIBLE
            }
            // Blocked input is dimmed to 0.38 alpha, disabled and stops sending typing changes.
            // The last operator message then sets the hint: a pending action saves the draft and
            // shows the wait hint, and an input card saves the draft and shows the bot input hint.
            if (isInputBlocked()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.bottomLayout)
                chatViewHolder.inputParentLayout.alpha = 0.38f
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.isEnabled = false
                updateSendButton(true)
                val convId = salesIQChat!!.convID
                chatViewModel.getLastOperatorMessage(convId) { message ->
                    if (message?.meta.isNotNull()) {
                        val action = message?.meta?.action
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
                    updateActionButton()
                }
            } else {
                // A pending trigger bot keeps the input disabled and dimmed until the bot answers
                // or the five-second wait ends.
                val triggerChat = ConversationsUtil.currentTriggerWaitingChat
                if (triggerChat?.botId == null) {
                    chatViewHolder.inputParentLayout.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                } else {
                    chatViewHolder.msgEditText.isEnabled = false
                    chatViewHolder.inputParentLayout.alpha = 0.38f
                }
                chatViewHolder.msgEditText.addTextChangedListener(this)
                // A stored draft is put back for every chat except status 4.
                if (salesIQChat.isNotNull() && salesIQChat?.status != 4) {
                    val msg = salesIQChat?.draft
                    if (msg.isNullOrEmpty().not()) {
                        setMessageText(chatViewHolder.msgEditText, salesIQChat?.draft)
                    }
                }
                chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
                updateSendButton(false)
            }
            updateActionButton()
        }
        // The badge is shown for chats other than status 3 and 4, and for the empty screen;
        // showing it scrolls to the newest row.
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

    /**
     * When a trigger is pending, the current and global trigger chats are made equal, so each
     * points at the one that was set. A five-second job then logs a timeout, marks the bot's
     * actions Delayed and enables the input again. With no trigger, a "bot_id" argument loads the
     * already stored triggered chat.
     */
    internal suspend fun waitForTriggerIfNeeded() {
        if (containsTrigger) {
            if (ConversationsUtil.currentTriggerWaitingChat == null) {
                ConversationsUtil.currentTriggerWaitingChat = ConversationsUtil.globalTriggerWaitingChat
            } else if (ConversationsUtil.globalTriggerWaitingChat == null) {
                ConversationsUtil.globalTriggerWaitingChat = ConversationsUtil.currentTriggerWaitingChat
            }
            MobilistenCoroutine.Trigger.botTriggerTypingJob = lifecycleScope.launch { }

            // If the trigger does not respond within 5 seconds, log it and re-enable the input
            pollingJob = lifecycleScope.launch {
                delay(5000)
                chatViewModel.logDebugInfo(
                    "type" to "bot_trigger_waiting_timed_out",
                    "bot_id" to ConversationsUtil.currentTriggerWaitingChat?.botId,
                    "bot_name" to ConversationsUtil.currentTriggerWaitingChat?.botName,
                )

                ConversationsUtil.currentTriggerWaitingChat?.botId?.let {
                    UTSUtil.updateBotTriggeredActionsList(it, UTSUtil.ActionState.Delayed, UTSUtil.getCustomActions(it))
                }

                chatViewHolder.msgEditText?.isEnabled = true
                chatViewHolder.inputParentLayout.alpha = 1.0f
            }

            // A null cause means the job ran its full five seconds; a cancellation from
            // onDestroyView gives a non-null cause and no toast. Either way the current trigger is
            // cleared, and an empty screen is reloaded so the typing row goes away.
            pollingJob?.invokeOnCompletion { cause ->
                if (cause == null) {
                    ConversationsUtil.currentTriggerWaitingChat?.botId?.let {
                        MobilistenUtil.showToast(R.string.mobilisten_general_failure_error, Toast.LENGTH_SHORT)
                    }
                }
                ConversationsUtil.currentTriggerWaitingChat = null
                if (chat == null) {
                    loadMessagesToAdapter(listOf(), false)
                }
            }
            // Loading an empty list now makes loadMessagesToAdapter show the typing bot row for
            // the pending trigger.
            if (chat == null) {
                loadMessagesToAdapter(listOf(), false)
            }

        } else {
            arguments?.let {
                if (it.getString("bot_id") != null) {
                    loadTriggeredChat()
                }
            }
        }
    }

    /**
     * Opens the input on a closed chat. Turning off isAutoScrollEnabled stops handleBottomView
     * from hiding the bar again; the socket is connected, the title reset and the keyboard raised.
     */
    private fun onReopenClicked(v: View) {
        isAutoScrollEnabled = false
        if (LiveChatAdapter.getStatus() !== LiveChatAdapter.Status.CONNECTED) {
            LDChatConfig.connectToWMS()
        }
        chatViewHolder.reopenGroup.visibility = View.GONE
        actionBar?.setTitle(R.string.livechat_messages_title)
        chatViewHolder.bottomLayout.visibility = View.VISIBLE
        chatViewHolder.inputParentLayout.visibility = View.VISIBLE
        chatViewHolder.inputParentLayout.alpha = 1f
        chatViewHolder.msgEditText.isEnabled = true
        chatViewHolder.msgEditText.addTextChangedListener(this)
        chatViewHolder.msgEditText.setHint(R.string.livechat_message_input_hint)
        updateSendButton(true)
        updateActionButton()
        chatViewHolder.msgEditText.requestFocus()
        LiveChatUtil.showKeyboard(chatViewHolder.msgEditText)
    }

    /**
     * Closing the microphone settings dialog is fed back through onActivityResult as a cancelled
     * result with code 305.
     */
    private fun onDialogDismissed(dialogInterface: DialogInterface) {
        onActivityResult(305, Activity.RESULT_CANCELED, null)
    }

    private fun onMobilistenLinkClicked(v: View) {
        LiveChatUtil.openUrl("https://mobilisten.io/")
    }

    private fun onFilePicked(fileName: String, uri: Uri) {

    }

    private fun onMobilistenLinkTapped(v: View) {
        LiveChatUtil.openUrl("https://mobilisten.io/")
    }

    /**
     * Asks for any openable file type. The picker is launched inside an IO context, and an
     * ActivityNotFoundException thrown there reaches the toast on the main thread.
     */
    fun openFilePicker() {
        lifecycleScope.launch {
            val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
            fileIntent.type = "*/*"
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                withContext(Dispatchers.IO) {
                    launchFilePicker(this@ChatFragment, fileIntent)
                }
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Refreshes in this order: the live-chat id, the bottom bar, the queue, the attachment button,
     * the title, the offline notice, and the adapter's chat and timer visibility.
     */
    internal fun refreshChatUI() {
        DeviceConfig.setChatUILive(DeviceConfig.getChatUILive(), if (chat != null) chat?.chid else "temp_chid")
        handleBottomView()
        updateQueueLayout()
        updateActionButton()
        setTitle()
        updateOfflineMessageView()
        updateChatUI()
    }

    /**
     * Runs in the application scope, so it finishes after the fragment goes away. It picks the
     * newest message that is not the visitor's, not read, not from a bot, and whose uniqueID
     * contains "_". It sends a read mark only for status 2 chats with a visitor id while the chat
     * screen is live.
     */
    internal fun readMessageInServerIfPossible() {
        MobilistenCoroutine.applicationScope.launch {
            val message = chatViewModel.messagesStateFlow.value?.firstOrNull {
                it?.sender != LiveChatUtil.getAnnonID() && it?.isRead != true && it != null && !it.isBot && it.uniqueID != null && it.uniqueID.contains("_")
            }
            if (message != null && chat?.status == 2 && chat?.visitorid != null && DeviceConfig.getChatUILive())
                chatViewModel.readMessage(chat?.visitorid!!, message.uniqueID)
        }
    }

    /**
     * A passed name wins over the chat's attender name. Once shown, the banner slides up, stays
     * for 4000 ms, slides down and is hidden 300 ms later, about 4.3 s in all. Calls during that
     * time only update the name; shouldShow false hides it at once.
     */
    internal fun setConnectedToBannerVisibility(
        shouldShow: Boolean = false,
        pickedUserName: String? = null,
    ) {
        if (!isConnectedBannerShown) {
            if (shouldShow) {
                lifecycleScope.launch {
                    with(chatViewHolder.connectedToBanner) {
                        pickedUserName?.let {
                            chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
                        } ?: salesIQChat?.attenderName?.let {
                            chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
                        }
                        isConnectedBannerShown = true
                        visibility = View.VISIBLE
                        _slideUpAnimation.value?.let {
                            startAnimation(it)
                        }
                        delay(4000)
                        _slideDownAnimation.value?.let {
                            startAnimation(it)
                        }
                        delay(300)
                        visibility = View.GONE
                        isConnectedBannerShown = false
                    }
                }
            } else {
                chatViewHolder.connectedToBanner.visibility = View.GONE
            }
        } else {
            pickedUserName?.let {
                chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
            } ?: salesIQChat?.attenderName?.let {
                chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
            }
        }
    }

    /**
     * Shows the queue position padded to two digits, for example 3 as "03", and starts the
     * countdown only when the start time, the per-position time and the position are all positive.
     * Any other case hides the panel and cancels the timer. The menu is rebuilt every time.
     */
    internal fun updateQueueLayout() {
        salesIQChat?.let {
            if (it.canShowQueueLayout()) {
                chatViewHolder.queueParent.visibility = View.VISIBLE
                chatViewHolder.queuePositionText.text = DecimalFormat("00")
                    .format(LiveChatUtil.getLong(it.queuePosition))
                if (it.queueStartTime > 0 && it.queueEndTime > 0 && it.queuePosition > 0) {
                    startQueueTimer(
                        it.queueStartTime,
                        LiveChatUtil
                            .getInteger(it.queuePosition.toLong() * it.queueEndTime),
                    )
                } else {
                    chatViewHolder.queueParent.visibility = View.GONE
                    queueTimer?.cancel()
                }
            } else {
                chatViewHolder.queueParent.visibility = View.GONE
                queueTimer?.cancel()
            }
        } ?: run {
            chatViewHolder.queueParent.visibility = View.GONE
            queueTimer?.cancel()
        }
        activity?.invalidateOptionsMenu()
    }

    /**
     * Clears the tick count as well, so the next recording's length check starts from zero.
     */
    private fun resetRecordingTimer() {
        recordStartTime = 0
        recordTicks = 0
        chatViewHolder.recordTimeView.text = ""
    }

    /**
     * A timer is built only when time is left; it runs for the remaining seconds times 1000 and
     * ticks every second, replacing any running one.
     */
    internal fun startEndChatTimer(conversationStartTime: Long, timeout: Int) {
        LiveChatUtil.getTimeRemaining(conversationStartTime, timeout)
            .takeIf { it > 0 }
            ?.let {
                endChatTimer?.cancel()
                endChatTimer = EndChatTimer(
                    (LiveChatUtil.getTimeRemaining(conversationStartTime, timeout) * 1000).toLong(),
                    1000,
                )
                endChatTimer?.addListener(this)
                endChatTimer?.start()
            }
    }

    /**
     * Puts the input back after a recording: the cancel hint returns to its place at full alpha
     * and the mic animation to scale 1.
     */
    private fun resetRecordingLayout() {
        updateSendButton(false)
        chatViewHolder.recordCancelLayout.x = 0f
        chatViewHolder.recordCancelLayout.alpha = 1f
        chatViewHolder.recordAudioParentView.visibility = View.GONE
        chatViewHolder.inputParentLayout.visibility = View.VISIBLE
        chatViewHolder.recordAudioAnimView.animate().scaleX(1f).setDuration(0).start()
        chatViewHolder.recordAudioAnimView.animate().scaleY(1f).setDuration(0).start()
    }

    internal fun updateBotHandOff(msgs: List<Message>) {
        // Reset on every call so hand-off holds only while the newest message qualifies;
        // handOffText and handOffAcknowledgement are not reset and keep earlier values.
        canHandOff = false
        if (salesIQChat?.status == 2) {
            if (salesIQChat?.isBotAttender() == true) {
                with(msgs.firstOrNull()) {
                    if (this != null && this.isTyping() == null && isBot() && this.meta?.canHandOff == true) {
                        canHandOff = true
                        meta?.handOffConfiguration?.let {
                            handOffText = it.text
                            handOffAcknowledgement = it.acknowledgement
                        }
                    }
                }
            }
        }
        // The offline bar follows the connection on every list update.
        if (!DeviceConfig.isConnectedToInternet()) {
            chatViewHolder.getNoInternetLayout().visibility = View.VISIBLE
        } else {
            chatViewHolder.getNoInternetLayout().visibility = View.GONE
        }
        if (!canHandOff || !DeviceConfig.isConnectedToInternet()) {
            chatViewHolder.botChatTransferLayout.visibility = View.GONE
        } else {
            chatViewHolder.botChatTransferLayout.visibility = View.VISIBLE
            if (!handOffText.isNullOrEmpty()) {
                chatViewHolder.botChatTransferTextView.text = handOffText
            }
            if (!handOffAcknowledgement.isNullOrEmpty()) {
                chatViewHolder.botChatTransferAcceptTextView.text = handOffAcknowledgement
            }
            chatViewHolder.botChatTransferAcceptLayout.setOnClickListener {
                onBotChatTransferAcceptClicked(it)
            }
        }
    }

    /**
     * Saves the pending GDPR consent, then joins [chat].
     */
    private fun refreshChat(chat: SalesIQChat) {
        saveGdprConsent()
        joinProActiveChat(chat)
    }

    /**
     * Runs for a loaded chat that is not status 4 and only when no consent is required. Only
     * non-blank text is kept as the draft, and the chat is written at once.
     */
    private fun saveDraftMessage() {
        if (salesIQChat != null &&
            salesIQChat?.status != 4 &&
            !LiveChatUtil.requireChatGDPRConsent()
        ) {
            val draft = chatViewHolder.msgEditText.text.toString()
            // Only non-blank text is kept as a draft, but it is stored untrimmed
            if (draft.trim { it <= ' ' }.isNotEmpty()) {
                salesIQChat?.draft = draft
                CursorUtility.syncConversation(salesIQChat)
            }
        }
    }

    /**
     * The message id is the given id or the current server time. With insertMessage set, a visitor
     * Text message with that id is shown. When the current form step asks for a name, email or
     * phone, the answer is also saved to the visitor profile. It is then sent as a form message
     * carrying that id.
     */
    private fun sendFormMessage(enteredTextMessage: String, insertMessage: Boolean, messageId: Long?) {
        val messageTimeInMillis = messageId ?: LDChatConfig.getServerTime()
        if (insertMessage) {
            val message = MessagesUtil.getNewMessageInstance(
                salesIQChat,
                enteredTextMessage,
                messageTimeInMillis,
                LiveChatUtil.getAnnonID(),
                LiveChatUtil.getVisitorName(),
                null,
                Message.Type.Text,
                Message.Status.Sending
            )
            message?.let { chatViewModel.addMessageAsync(it) }
        }
        val currentFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        if (currentFormMessage != null && currentFormMessage.meta?.inputCard != null) {
            val inputCardType = currentFormMessage.meta.inputCard.type
            when {
                inputCardType.equals("visitor_name", true) -> {

                    ZohoLiveChat.Visitor.setName(enteredTextMessage)
                }
                inputCardType.equals("visitor_email", true) -> {

                    ZohoLiveChat.Visitor.setEmail(enteredTextMessage)
                }
                inputCardType.equals("visitor_phone", true) -> {

                    ZohoLiveChat.Visitor.setContactNumber(enteredTextMessage)
                }
            }
        }
        updateQueueLayout()
        val sendFormMessageAPI = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), enteredTextMessage, messageTimeInMillis.toString())
        sendFormMessageAPI.setFormMessageAPIListener(this)
        sendFormMessageAPI.start()
    }

    /**
     * Stores a ReopenQuestion message and returns its server time, which callers use as the chat's
     * last message time and as the reopen question id.
     */
    private fun sendReopenQuestion(enteredMessage: String): Long {
        val messageTimeInMillis = LDChatConfig.getServerTime()
        val reopenQuestionMessage = MessagesUtil.getNewMessageInstance(
            salesIQChat,
            enteredMessage,
            messageTimeInMillis,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName(),
            null,
            Message.Type.ReopenQuestion,
            Message.Status.Sending
        )
        reopenQuestionMessage?.let { chatViewModel.addMessageAsync(it) }
        return messageTimeInMillis
    }

    /**
     * Makes a new conversation under "temp_chid" in status 1 and writes it. The welcome name comes
     * from the form step's or prechat form's dname, with a bundled default when blank. With no
     * form fields or a single department, the question is stored, the first valid department is
     * taken and the chat starts. Otherwise the question is stored as Sent and the form intro
     * follows.
     */
    internal fun startChatWithQuestion(message: String) {
        val newConversationId = UUID.randomUUID().toString()
        conversationId = newConversationId
        chatViewModel.setAndRefreshCurrentConversationData(newConversationId, "temp_chid")
        val now = LDChatConfig.getServerTime()
        val chat = SalesIQChat(newConversationId, "temp_chid", null, now, 1)
        chat.question = message
        var welcome: String? = null
        val currentFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        val currentPrechatForm = SalesIQCache.getSalesIQForm()
        if (currentFormMessage != null) {
            welcome = currentFormMessage.dname
            if (welcome == null || welcome.trim { it <= ' ' }.isEmpty()) welcome = getString(R.string.livechat_messages_prechatform_introduction_name)
        } else if (currentPrechatForm != null) {
            welcome = currentPrechatForm.dname
            if (welcome == null || welcome.trim { it <= ' ' }.isEmpty()) welcome = getString(R.string.livechat_messages_prechatform_introduction_name)
        }
        chat.lastmsgtime = LDChatConfig.getServerTime()
        CursorUtility.syncConversation(chat)
        // Re-reads the chat just written so salesIQChat is the stored copy, falling back to the
        // trigger chat.
        salesIQChat = LiveChatUtil.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        val questionMessage = Message.newInstance(
            chat.convID,
            chat.visitorid,
            chat.chid,
            Message.Type.Question,
            Message.Status.Sending,
            chat.time,
            LiveChatUtil.getString(chat.time),
            message,
            chat.time,
            chat.time,
            LiveChatUtil.getAnnonID(),
            LiveChatUtil.getVisitorName()
        )
        if (SalesIQCache.isNoFormFields() || LiveChatUtil.hasOnlySingleDepartment(currentFormMessage) || LiveChatUtil.hasOnlySingleDepartment(currentPrechatForm)) {
            chatViewModel.addMessageAsync(questionMessage)
            SalesIQCache.setNoFormFields(false)
            val departments = DepartmentsUtil.getValidDepartments(false, null)
            val department = departments[0]
            chat.deptid = department.id
            chat.departmentName = department.name
            if (SalesIQCache.isNoFormFields()) chat.attenderName = welcome
            chat.lastmsgtime = LDChatConfig.getServerTime()
            CursorUtility.syncConversation(chat)
            salesIQChat = LiveChatUtil.getChat("temp_chid")
            sendQuestionWithConsent(
                chat = chat,
                question = chatViewModel.getQuestionBlocking(chat.chid),
                insertMessage = false
            )
        } else {
            // Stored blocking, so the intro, which is one millisecond later, sorts after it.
            chatViewModel.addMessageBlocking(questionMessage.copy(status = Message.Status.Sent))
            addFormIntroMessage(false)
        }
    }

    /**
     * Needs both a chid and a visitor id, so only chats known to the server send here; otherwise
     * the message is silently not sent.
     */
    private fun sendMessageToChat(chat: SalesIQChat?, message: Message) {
        if (chat?.chid == null) return
        if (chat.visitorid == null) return
        chatViewModel.sendMessage(
            chat.convID,
            chat.chid,
            chat.visitorid,
            message.message,
            message.messageType,
            message.id,
            message.attachment,
            message.extras,
            message.respondedMessage
        )
    }

    /**
     * "zh_TW" in either case becomes the Traditional Chinese locale, and "id" becomes "in", the
     * older code Java uses for Indonesian. The default locale and this fragment's resources are
     * updated; failures are logged.
     */
    private fun applyLocale() {
        runCatching {
            val languageCode = LiveChatUtil.getLanguage()
            if (languageCode != null && languageCode.trim { it <= ' ' }.isNotEmpty()) {
                val locale = when {
                    languageCode.equals("zh_TW", true) || languageCode.equals("zh_tw", true) -> Locale("zh", "TW")
                    languageCode.equals("id", true) -> Locale("in")
                    else -> Locale(languageCode)
                }
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                resources.updateConfiguration(config, null)
            }
        }.onFailure { LiveChatUtil.log(it) }
    }

    /**
     * Shows the first form step as a message one millisecond after the current server time, so it
     * sorts after the visitor's question. With a current form step, it shows that step: one with
     * suggestions as is, one with an input card as a copy with fresh ids. Without one, it shows
     * the prechat form's intro and an InlineForm message that hides the input, one millisecond
     * later, synced together.
     */
    private fun addFormIntroMessage(trigger: Boolean) {
        chatViewHolder.msgEditText.setText("")
        val salesIQFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
        val sysTime = LDChatConfig.getServerTime() + 1
        val meta = salesIQFormMessage?.meta?.let { MessagesUtil.getMessageMetaForForm(it) }
        val msgMetaForForm = meta?.copy(is_form_help = true)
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
            // Only a triggered chat lends its attender, bot flag and id; other intros use
            // "form_sender" and the form's name.
            if (trigger && isNotNull(salesIQChat)) {
                attenderName = salesIQChat?.attenderName
                isBot = salesIQChat!!.isBotAttender()
                attendeeId = salesIQChat?.attenderid
            } else isBot = false
            if (attendeeId == null || attendeeId.trim { it <= ' ' }.isEmpty()) attendeeId = "form_sender"
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) attenderName = salesIQFormMessage?.dname
            if (attenderName == null || attenderName.trim { it <= ' ' }.isEmpty()) attenderName =
                getString(R.string.livechat_messages_prechatform_introduction_name)
            // A status 7 chat does not mark the form step as started here.
            if (salesIQChat?.status != 7) LiveChatUtil.setFormContextStarted()
            val msg = message.copy(
                attenderId = attendeeId,
                attenderName = attenderName,
                isBotMessage = isBot
            )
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
            // The saved draft is merged into the conversation after the step is shown.
            chatViewModel.loadDraftIntoConversation()
        } else {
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
            // The InlineForm row carries hide_input set to true, which isInputBlocked reads to
            // block the input while the form is shown.
            val metaObject =
                fromJsonSafe(gson, JsonObject().apply {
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

    /**
     * Null text is ignored. The list jumps to the newest row, the responded details are stored as
     * JSON under card_data in the meta, and the message is stored, stamped as the chat's last
     * message time and sent to the chat.
     */
    fun sendRespondedMessage(message : String?, respondedMessage : Message.RespondedMessage? = null) {
        if(isNotNull(message)){
            if (isNotNull(chatViewHolder.chatRecyclerView)) {
                chatViewHolder.chatRecyclerView?.scrollToPosition(0)
            }
            val messageTime = LDChatConfig.getServerTime()
            val meta = respondedMessage?.let { response ->
                fromJsonSafe(gson, JsonObject().apply {
                    addProperty("card_data",gson.toJson(response))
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
            salesIQChat?.setLastmsgtime(messageTime)
            if (isNotNull(repliedMessage)) {
                repliedMessage?.let { sendMessageToChat(salesIQChat, it) }
            }
        }
    }

    /**
     * A blocked permission shows the settings dialog with code 301, and closing it feeds a
     * cancelled result with code 302. Otherwise the system permission request is launched.
     */
    private fun requestCameraPermission() {
        if (activity != null) {
            val cameraPermission = ManifestPermissionUtil.containsBlockPermission(Manifest.permission.CAMERA)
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

    /**
     * While a form step is in progress, an alert is shown and nothing is sent. The send time is
     * saved as "proactive_question_time" for joinProActiveChat. On the form path, the chat becomes
     * status 7 when the form has fields and status 1 otherwise. With no fields, the first
     * department is taken and the chat joins. Otherwise the text either answers the form, if the
     * proactive form step has started, or starts that step with the intro. Off the form path, the
     * chat becomes status 1 and the consent dialog or join follows.
     */
    fun sendProactiveQuestion(message: String?) {
        if(LiveChatUtil.isFormContextStarted() && LiveChatUtil.isFormEnabled()){
            showFormAlertDialog()
            return
        }
        val sysTime = LDChatConfig.getServerTime()
        val sharedpreferences = DeviceConfig.getPreferences()
        val editor = sharedpreferences?.edit()
        editor?.putString("proactive_question_time", sysTime.toString())
        editor?.apply()
        salesIQChat?.setQuestion(message)
        val proactiveMessage = MessagesUtil.getNewMessageInstance(
            salesIQChat, salesIQChat?.question,
            sysTime,
            LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName(), "",
            type = Message.Type.Question, Message.Status.Sent
        )
        if (LiveChatUtil.isFormEnabled() && (!isNotNull(salesIQChat) || !isNotNull(salesIQChat?.deptid) || !(LiveChatUtil.hasOnlyDepartmentsSuggestions(
                SalesIQCache.getSalesIQForm()
            )))
            && !LiveChatUtil.hasOnlyDepartmentsSuggestions(SalesIQCache.getCurrentSalesIQFormMessage())) {
            salesIQChat?.setDraft("")
            salesIQChat?.setStatus(if (SalesIQCache.isNoFormFields().not()) 7 else 1)
            CursorUtility.syncConversation(salesIQChat)
            if (SalesIQCache.isNoFormFields()) {
                proactiveMessage?.let {
                    chatViewModel.addMessageBlocking(it)
                }
                SalesIQCache.setNoFormFields(false)
                val department: Department = DepartmentsUtil.getValidDepartments(false, null)[0]
                salesIQChat?.setDeptid(department.id)
                salesIQChat?.setDepartmentName(department.name)
                CursorUtility.syncConversation(salesIQChat)
                joinProActiveChat(salesIQChat)
            } else {
                if (LiveChatUtil.isProActiveFormContextStarted() && isNotNull(message)) {
                    proactiveMessage?.let { chatViewModel.addMessageBlocking(it) }
                    sendFormMessage(message, false, proactiveMessage?.id.toLongOrZero())
                } else {
                    val displayMessage = proactiveMessage?.copy(status = Message.Status.Sent)
                    displayMessage?.let { chatViewModel.addMessageBlocking(it) }
                    LiveChatUtil.setProActiveFormContextStarted()
                    addFormIntroMessage(false)
                }
            }
        } else {
            salesIQChat?.setDraft("")
            salesIQChat?.setStatus(1)
            proactiveMessage?.let { chatViewModel.addMessageBlocking(proactiveMessage) }
            val chatConsentConfig = LiveChatUtil.getChatConsentConfig()
            showChatConsentDialog(salesIQChat, chatConsentConfig)
        }

    }

    /**
     * With file sharing on, the button is 50 dp wide and becomes clickable and full alpha only
     * when canShareFile allows it, otherwise dimmed to 0.38. With sharing off, it is collapsed to
     * 0 width and made unclickable.
     */
    internal fun updateActionButton() {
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
                chatViewHolder.actionButton.alpha = 0.38f
            }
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

    /**
     * Shared consent dialog. Accept runs the given listener; Decline and Cancel put the entered
     * text back in the input.
     */
    private fun askGdprConsentPopUp(
        enteredMessage: String?,
        positiveButtonClickListener: DialogInterface.OnClickListener
    ) {
        val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
        val view = activity?.layoutInflater?.inflate(R.layout.siq_dialog_textview, null)

        builder?.setView(view)
        builder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
        val dialogTextView = view?.findViewById<TextView>(R.id.siq_dialog_textview)
        dialogTextView?.typeface = DeviceConfig.getRegularFont()
        dialogTextView?.movementMethod = LinkMovementMethod.getInstance()

        val fullText = getString(R.string.livechat_gdpr_chatconsent)
        val linkText = getString(R.string.livechat_gdpr_learnmore)
        val consentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
        if (TextUtils.isEmpty(consentPolicyUrl)) {
            dialogTextView?.text = fullText
        } else {
            // Opens the consent policy link
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentPolicyUrl)))
                }
            }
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
            dialogTextView?.text = spannableString
        }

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

    /**
     * Form-aware send. With no chat a new one starts with the question. Status 2 checks for a card
     * number or validates. Status 7 sends a proactive question and status 6 a question. Status 1
     * and 5 either answer the form step or send to the chat. Status 3 and 4 reopen the chat with
     * the text.
     */
    private fun sendEnteredMessage(enteredTextMessage: String) {
        if (!isAutoScrollEnabled) {
            isAutoScrollEnabled = true
        }
        inputText = ""
        if (salesIQChat == null) {
            startChatWithQuestion(enteredTextMessage)
            updateQueueLayout()
            handleBottomView()
        } else if (salesIQChat?.status == 2) {
            // With masking on and a card number found, the visitor picks masked or unmasked text
            // before anything is sent.
            val maskCard = LiveChatUtil.creditCardMaskEnabled()
            if (maskCard && LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)) {
                val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                builder?.setMessage(R.string.livechat_gdpr_creditcardmask)
                builder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok) { di, i ->
                    chatViewHolder.msgEditText.setText("")
                    sendRespondedMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
                }
                builder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel) { di, i ->
                    chatViewHolder.msgEditText.setText("")
                    sendRespondedMessage(enteredTextMessage)
                }
                val alertDialog = builder?.create()
                alertDialog?.setOnShowListener(DialogInterface.OnShowListener { di ->
                    setDialogAccentColors(alertDialog, this, di)
                })
                alertDialog?.show()
            } else {
                validateAndSendMessage(enteredTextMessage)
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
            // While a form step is in progress the text is only validated here.
            if (LiveChatUtil.isFormContextStarted()) {
                validateAndSendMessage(enteredTextMessage, true)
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
                // Temp chats are started with the text stored as their question; real chats send
                // it as a normal message.
                if (salesIQChat?.chid.equals("temp_chid", true) || salesIQChat?.chid.equals("trigger_temp_chid", true)) {
                    sendQuestionWithConsent(salesIQChat, outgoingMessage, true)
                } else {
                    sendMessageToChat(salesIQChat, outgoingMessage)
                }
            }
        } else if (salesIQChat?.status == 4 || salesIQChat?.status == 3) {
            // Reopens the conversation with the entered message
            actionBar?.setTitle(R.string.livechat_messages_title)
            // Clearing the attender fields lets setTitle and the header fall back to their
            // defaults until a new attender is assigned.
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
            // The "refreshchat" broadcast carries the chid; old Feedback messages are deleted and
            // the server is asked to reopen, with the question's time as its id.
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
     * A negative time left calls onQueueFinish at once, which restarts the countdown two seconds
     * later. Negative milliseconds become Long.MAX_VALUE, so the timer built here never runs out;
     * for example -5 seconds gives -5000 ms, which is replaced.
     */
    private fun startQueueTimer(startTime: Long, endTime: Int) {
        val remainingTime = LiveChatUtil.getTimeRemaining(startTime, endTime)
        if (queueTimer.isNotNull()) {
            queueTimer?.cancel()
        }
        if (remainingTime < 0) {
            onQueueFinish()
        }
        var timeRemaining = remainingTime * 1000
        if (timeRemaining < 0) {
            timeRemaining = Long.MAX_VALUE
        }

        queueTimer = QueueTimer(timeRemaining, 1000)
        queueTimer?.addListener(this)
        queueTimer?.start()
    }

    /**
     * Also writes the current chat, which paths that require consent hold in memory without
     * writing until Accept.
     */
    private fun saveGdprConsent() {
        val prefs = DeviceConfig.getPreferences()
        val editor = prefs?.edit()
        editor?.putBoolean("chat_gdpr_consent", true)
        editor?.apply()
        salesIQChat?.let {
            CursorUtility.syncConversation(it)
        }
    }

    /**
     * The cursor moves to the end of the new text, then the send button follows the new content.
     */
    private fun setMessageText(messageEditText: EditText, text: String?) {
        messageEditText.setText(text)
        messageEditText.setSelection(messageEditText.length())
        updateSendButton(false)
    }

    /**
     * The icon is the mic while voice notes are possible (sharing on, input empty, voice enabled)
     * and the send arrow otherwise. force set to true always disables the button. Otherwise it is
     * active when voice and file sharing are both available, or when shouldSendTypingEvent allows
     * a send.
     */
    internal fun updateSendButton(force : Boolean) {
        val shouldSendTypingEvent = shouldSendTypingEvent()
        val isFileShareAvailable = isFileSharingAvailable()
        val isVoiceShareAvailable = isVoiceMessageAvailable()

        if (isVoiceShareAvailable) {
            chatViewHolder.sendButton.setImageResource(R.drawable.salesiq_vector_mic)
            if (context.isNotNull()) {
                val colorAttr: Int = if (isFileShareAvailable) R.attr.siq_chat_input_recordiconcolor else R.attr.siq_chat_input_record_disabled_icon_color
                chatViewHolder.sendButton.drawable.setColorFilter(ResourceUtil.getColorAttribute(context, colorAttr), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            if (context.isNotNull()) {
                val drawable = LiveChatUtil.changeDrawableColor(context, R.drawable.salesiq_vector_send, ResourceUtil.getColorAttribute(context, R.attr.siq_message_send_button_icon_color))
                chatViewHolder.sendButton.setImageDrawable(drawable)
            }
        }

        // Both click and touch listeners are set, because onTouch drives the voice recording while
        // onClick sends text.
        if (isVoiceShareAvailable && isFileShareAvailable && !force || shouldSendTypingEvent && !force) {
            chatViewHolder.sendLayout.setOnClickListener(this)
            chatViewHolder.sendLayout.setOnTouchListener(this)

            LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendLayout)
            chatViewHolder.sendButton.alpha = 1f
        } else {
                chatViewHolder.sendLayout.setOnClickListener(null)
                chatViewHolder.sendLayout.setOnTouchListener(null)

                chatViewHolder.sendLayout.setBackgroundResource(0)
                chatViewHolder.sendButton.alpha = .52f
        }
    }

    /**
     * Shows a full-screen preview as a WindowManager overlay that does not take focus. Non-image
     * files show a file icon; images are decoded off the main thread by confirmationDrawable,
     * which also supplies the file to send. Back removes the overlay; Send removes it and shares
     * the stream and file with the given type, size, name and time. Errors are logged.
     */
    internal fun showShareConfirmation(
        fileName: String,
        fileType: String?,
        fileUri: InputStream?,
        fileSize: Long
    ) {
        lifecycleScope.launch {
            try {
                val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val backLayout = inflater.inflate(R.layout.siq_image_preview, null)
                val imagePreview = backLayout.findViewById<ZoomableImageView>(R.id.siq_imagepreview)
                val cancelButton = backLayout.findViewById<ImageView>(R.id.siq_imgpreview_back)
                val sendLayout = backLayout.findViewById<FrameLayout>(R.id.siq_imagepreview_send_layout)
                sendLayout.background = ResourceUtil.getBackgroundShape(
                    1,
                    ResourceUtil.getColorAttribute(sendLayout.context, R.attr.siq_chat_screenshot_preview_icon_background_color)
                )
                backLayout.findViewById<ImageView>(R.id.siq_imagepreview_send_icon).setImageDrawable(
                    LiveChatUtil.changeDrawableColor(sendLayout.context, R.drawable.salesiq_vector_send, Color.WHITE)
                )

                val previewTitle = backLayout.findViewById<TextView>(R.id.siq_imgpreview_title)
                val typefaceSpan = CustomTypefaceSpan(DeviceConfig.getRegularFont())
                var spannableString = SpannableString(previewTitle.context.getString(R.string.livechat_messages_sharescreenshot))
                spannableString.setSpan(typefaceSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                previewTitle.text = spannableString

                val file = Ref.ObjectRef<File>()
                val currentDate = LDChatConfig.getServerTime()
                var windowManager: WindowManager? = null

                if (fileType?.contains("image") != true) {
                    val spannableStringFile = SpannableString(previewTitle.context.getString(R.string.livechat_messages_option_sharefile))
                    spannableStringFile.setSpan(CustomTypefaceSpan(DeviceConfig.getRegularFont()), 0, spannableStringFile.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    previewTitle.text = spannableStringFile

                    imagePreview.setImageDrawable(AppCompatResources.getDrawable(imagePreview.context, R.drawable.salesiq_fileicon))
                } else {
                    val spannableStringImage = SpannableString(previewTitle.context.getString(R.string.livechat_messages_shareimage))
                    spannableStringImage.setSpan(CustomTypefaceSpan(DeviceConfig.getRegularFont()), 0, spannableStringImage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    previewTitle.text = spannableStringImage

                    val backgroundDrawable = Ref.ObjectRef<Drawable>()
                    // The file and its preview drawable are prepared off the main thread
                    withContext(Dispatchers.IO) {
                        fileUri?.let { confirmationDrawable(it, fileName, currentDate) }?.let { (imageFile, drawable) -> file.element = imageFile; backgroundDrawable.element = drawable }
                    }
                    backgroundDrawable.element?.let {
                        imagePreview.setImageDrawable(it)
                    }
                }

                val param = WindowManager.LayoutParams().apply {
                    height = DeviceConfig.getDeviceHeight()
                    width = DeviceConfig.getDeviceWidth()
                    type = WindowManager.LayoutParams.TYPE_APPLICATION
                    flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                }

                windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                windowManager?.addView(backLayout, param)

                cancelButton.setOnClickListener {
                    windowManager?.removeViewImmediate(backLayout)
                }

                sendLayout.setOnClickListener {
                    windowManager?.removeViewImmediate(backLayout)
                    try {
                        shareFile(fileUri, file.element, fileType, fileSize, fileName, currentDate)
                    } catch (e: Throwable) {
                        LiveChatUtil.log(e)
                    }
                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
        }
    }

    /**
     * Sends typed text without the form route. With no chat, a temp chat with the text as its
     * question is built; it is written now only when no consent is required, and otherwise held in
     * salesIQChat. Department selection and the start follow. Status 2 sends directly, with card
     * masking asked first. Status 7, 6, 1, 5, 3 and 4 each have their own path. Only status 7 and
     * 6 reach the final refresh.
     */
    private fun sendTextMessage(enteredTextMessage: String) {
        if (!isAutoScrollEnabled) {
            isAutoScrollEnabled = true
        }
        inputText = ""
        if (salesIQChat == null) {
            val newConversationId = UUID.randomUUID().toString()
            conversationId = newConversationId
            chatViewModel.setAndRefreshCurrentConversationData(newConversationId, "temp_chid")
            val chat = SalesIQChat(
                newConversationId,
                "temp_chid",
                null,
                LDChatConfig.getServerTime(),
                1,
            ).apply {
                question = enteredTextMessage
                lastmsgtime = LDChatConfig.getServerTime()
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    salesIQChat = this
                } else {
                    CursorUtility.syncConversation(this)
                }
            }
            selectDepartmentAndStart(chat, enteredTextMessage, null)
        } else {
            when {
                salesIQChat?.status == 2 -> {
                    // Messages containing a card number ask whether to send them masked
                    if (LiveChatUtil.creditCardMaskEnabled() &&
                        LiveChatUtil.hasCreditCardNumberOccurence(enteredTextMessage)
                    ) {
                        val alertDialogBuilder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                        alertDialogBuilder?.setMessage(R.string.livechat_gdpr_creditcardmask)
                        alertDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok) { dialogInterface, which ->
                            onCreditCardMaskConfirmed(this, enteredTextMessage, dialogInterface, which)
                        }
                        alertDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel) { dialogInterface, which ->
                            onCreditCardMaskCancelled(this, enteredTextMessage, dialogInterface, which)
                        }
                        val dialog = alertDialogBuilder?.create()
                        dialog?.setOnShowListener { dialogInterface ->
                            tintPositiveButton(dialog, dialogInterface)
                        }
                        dialog?.show()
                        return
                    }
                    chatViewHolder.msgEditText.setText("")
                    sendRespondedMessage(enteredTextMessage)
                    return
                }
                salesIQChat?.status == 7 -> {
                    chatViewHolder.msgEditText.setText("")
                    sendProactiveQuestion(enteredTextMessage)
                }
                salesIQChat?.status == 6 -> {
                    chatViewHolder.msgEditText.setText("")
                    sendQuestionMessage(enteredTextMessage)
                }
                salesIQChat?.status == 1 || salesIQChat?.status == 5 -> {
                    salesIQChat?.draft = ""
                    if (!LiveChatUtil.requireChatGDPRConsent()) {
                        CursorUtility.syncConversation(salesIQChat)
                    }
                    val timeInMillis = LDChatConfig.getServerTime()
                    val chid = salesIQChat?.chid
                    // The message is null only if the chat or its chid is missing.
                    val message: Message? = if (salesIQChat != null && chid != null) {
                        val convId = salesIQChat!!.convID
                        val visitorId = salesIQChat?.visitorid
                        val messageTime = LiveChatUtil.getString(timeInMillis)
                        Message.newInstance(
                            convId, visitorId, chid, Message.Type.Question, Message.Status.Sending, timeInMillis,
                            messageTime, enteredTextMessage, timeInMillis, timeInMillis,
                            LiveChatUtil.getAnnonID(), LiveChatUtil.getVisitorName()
                        )
                    } else {
                        null
                    }
                    salesIQChat?.question = message?.message

                    // Temp chats start with the question; others send it as a message.
                    if ((
                            salesIQChat?.chid.equals(
                                "temp_chid",
                                true,
                            ) ||
                                salesIQChat?.chid.equals("trigger_temp_chid", true)
                            )
                    ) {
                        sendQuestionWithConsent(salesIQChat, message, true)
                    } else {
                        chatViewHolder.msgEditText.setText("")
                        if (message != null) {
                            sendMessageToChat(salesIQChat, message)
                        }
                    }
                    return
                }
                salesIQChat?.status == 4 || salesIQChat?.status == 3 -> {
                    actionBar?.setTitle(R.string.livechat_messages_title)
                    salesIQChat?.draft = ""
                    salesIQChat?.attenderName = ""
                    salesIQChat?.attenderEmail = ""
                    salesIQChat?.attenderid = ""
                    salesIQChat?.attenderImgkey = ""
                    chatViewHolder.msgEditText.setText("")
                    LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
                    val messageTime = sendReopenQuestion(enteredTextMessage)
                    salesIQChat?.lastmsgtime = messageTime
                    salesIQChat?.status = 1
                    CursorUtility.syncConversation(salesIQChat)
                    val intent = Intent("receivelivechat")
                    intent.putExtra("message", "refreshchat")
                    intent.putExtra("chid", salesIQChat?.chid)
                    ZohoLiveChat.getApplicationManager()?.application?.let { application ->
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
                    }
                    salesIQChat?.chid?.let { chid ->
                        chatViewModel.deleteMessage(chid, Message.Type.Feedback)
                        onReopenClick(chid, enteredTextMessage, messageTime.toString())
                    }
                    return
                }
                else -> return
            }
        }
        updateQueueLayout()
        handleBottomView()
    }

    /**
     * The copy and upload run on the IO dispatcher through shareFileInternal; the caller returns
     * at once.
     */
    fun shareFile(
        stream: InputStream? = null,
        file: File? = null,
        mimetype: String?,
        size: Long,
        fileName: String?,
        messageTime: Long? = null,
        isVoiceNote: Boolean = false,
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            shareFileInternal(file, messageTime, stream, fileName, size, mimetype, isVoiceNote)
        }
    }

    /**
     * Starts from the connection and narrows step by step. Sharing is allowed for the first
     * message if configured, or for a loaded chat not in status 7, 6, 3 or 4. It then also
     * requires input that is not blocked, no form step for a chat not on the server, a chat id
     * other than "temp_chid", and a newest message that is not a typing row. For example, a
     * "temp_chid" chat is refused even when first-message sharing is allowed.
     */
    private fun canShareFile(): Boolean {
        var canShareFile = DeviceConfig.isConnectedToInternet()
        if (canShareFile) {
            canShareFile =
                SalesIQCache.canAllowFileSharingAsFirstMessage() || salesIQChat.isNotNull() && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 3 && salesIQChat?.status != 4
            if (canShareFile) {
                canShareFile = !isInputBlocked()
            }

            if (canShareFile && salesIQChat?.visitorid.isNull() &&
                LiveChatUtil.isFormContextStarted()
            ) {
                canShareFile = false
            }
            if (canShareFile && salesIQChat.isNotNull() && salesIQChat?.chid.equals("temp_chid", true)) {
                canShareFile = false
            }
            if (canShareFile && salesIQChat.isNotNull()) {
                val list = chatViewModel.messagesStateFlow.value
                val message = list?.firstOrNull()
                val isTyping = message?.isTyping == true
                canShareFile = !isTyping
            }
        }
        return canShareFile
    }

    private fun onCreditCardMaskConfirmed(
        fragment: ChatFragment,
        enteredTextMessage: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        fragment.chatViewHolder.msgEditText.setText("")
        fragment.sendRespondedMessage(LiveChatUtil.getMaskedMessage(enteredTextMessage))
    }

    private fun isFileSharingEnabled(): Boolean {
        return canShareFile()
    }

    private fun onCreditCardMaskCancelled(
        fragment: ChatFragment,
        enteredTextMessage: String,
        dialog: DialogInterface,
        which: Int,
    ) {
        fragment.chatViewHolder.msgEditText.setText("")
        fragment.sendRespondedMessage(enteredTextMessage)
    }

    /**
     * Judges the newest message. With a bot attender, input is blocked by an input card, a pending
     * action for three minutes, the meta's hideInput flag, a department form, or
     * wait_for_user_input with typing not allowed. Without a bot, the department form, hideInput
     * or that behaviour block it. Chats in status 3 or 4 never report blocked.
     */
    private fun isInputBlocked(): Boolean {
        var hideInput = false
        if (salesIQChat.isNotNull() && layoutManager.isNotNull()) {
            val message = chatViewModel.messagesStateFlow.value?.firstOrNull()
            if (message != null) {
                if (salesIQChat?.isBotAttender == true) {
                    hideInput = if (message.isInputCard) {
                        true
                    } else if (message.meta.isNotNull()) {
                        val action = message.meta?.action
                        if (action != null && action.equals("pending", true)) {
                            // A pending action hides the input for up to three minutes; handler message 0 is
                            // scheduled for when that time runs out
                            val elapsedTime = LDChatConfig.getServerTime() - message.serverTime
                            // For example, an action 60000 ms old blocks the input and schedules a
                            // redraw 120000 ms later; one 180000 ms or older no longer blocks it.
                            if (elapsedTime < 180000L) {
                                handler?.removeMessages(0)
                                handler?.sendEmptyMessageDelayed(0, 180000 - elapsedTime)
                                true
                            } else {
                                false
                            }
                        } else {
                            message.meta?.hideInput == true
                        }
                    } else {
                        false
                    }
                    if (message.isDepartmentForm) {
                        hideInput = true
                    } else if (message.meta?.behaviour.isNotNull()) {
                        if (message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                            message.meta?.allowTyping == false
                        ) {
                            hideInput = true
                        }
                    }
                } else if (message.isDepartmentForm ||
                    message.meta.isNotNull() && message.meta?.hideInput == true
                ) {
                    hideInput = true
                } else if (message.meta?.behaviour.isNotNull()) {
                    hideInput = message.meta?.behaviour?.equals("wait_for_user_input", true) == true &&
                        message.meta?.allowTyping == false
                }
            }
        }
        if (hideInput) {
            if (!salesIQChat.isNotNull()) {
                return true
            }
            if (salesIQChat?.status != 4 && salesIQChat?.status != 3) {
                return true
            }
        }
        return false
    }

    /**
     * Decides whether the send button accepts taps. It requires a connection and non-blank text.
     * With no chat, an anonymous id must also exist. Blocked input still allows a status 1 chat to
     * send. A newest message from the visitor's form answer, or a typing row, holds sends for 30
     * seconds.
     */
    private fun shouldSendTypingEvent(): Boolean {
        if (!DeviceConfig.isConnectedToInternet()) {
            return false
        }
        if (!salesIQChat.isNotNull()) {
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
        if (!shouldSend) {
            return salesIQChat?.status == 1 && LiveChatUtil.getAnnonID().isNotNull() &&
                    chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }.isNotEmpty()
        }
        val latestMessage = chatViewModel.messagesStateFlow.value?.firstOrNull() ?: return true
        val annonID = LiveChatUtil.getAnnonID()
        // While the latest message is the visitor's own form reply or a typing indicator,
        // sending is allowed only after 30 seconds have passed since that message.
        if ((LiveChatUtil.isFormContextStarted() && annonID.isNotNull() &&
                    annonID.equals(latestMessage.sender, true)) || latestMessage.isTyping == true
        ) {
            // For example, with the latest message at client time T, a tap at T+20000 ms is
            // refused and one at T+31000 ms is allowed, provided the latest message is the
            // visitor's own and a form step is current.
            return annonID.isNotNull() && annonID.equals(latestMessage.sender, true) &&
                    SalesIQCache.getCurrentSalesIQFormMessage().isNotNull() &&
                    latestMessage.clientTime + 30000 < LDChatConfig.getServerTime()
        }
        return true
    }

    private fun setDialogButtonColors(alertDialog: AlertDialog) {
        with(alertDialog) {
            getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ResourceUtil.fetchAccentColor(activity))
            getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ResourceUtil.fetchAccentColor(activity))
        }
    }

    /**
     * Wraps the context in the alert dialog theme and shows a single-button message with clickable
     * links. The button is styled by the companion styleDialogButtons, which also turns off all
     * caps.
     */
    internal fun showTextDialog(
        content: String?,
        positiveButtonContent: String,
        positiveButtonOnclickListener: DialogInterface.OnClickListener? = null,
        onDismissListener: DialogInterface.OnDismissListener? = null
    ) {
        val context = context?.let {
            ContextThemeWrapper(it, MobilistenAlertDialog.getAlertDialogTheme())
        }
        val alertDialogBuilder = context?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }

        val dialogMessageView = layoutInflater.inflate(R.layout.siq_dialog_textview, null)
        alertDialogBuilder?.setView(dialogMessageView)
        val dialogTextView: TextView =
            dialogMessageView.findViewById(R.id.siq_dialog_textview)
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
        alertDialog?.setOnShowListener { d -> styleDialogButtons(alertDialog, context, d) }
        alertDialog?.setOnDismissListener(onDismissListener)
        alertDialog?.show()
    }

    private fun isFileSharingAvailable(): Boolean {
        return LiveChatUtil.isFileSharingEnabled()
    }

    /**
     * While a form step is in progress, an alert is shown and nothing else happens. With forms
     * off, the department is chosen and the chat starts. With forms on, the chat moves to status 5
     * with the question. With no form fields, the first department is taken and the stored
     * question is sent, marked Sending. Otherwise the form intro follows, marked Sent. The
     * visitor's message is stored last.
     */
    internal fun sendQuestionMessage(message: String?) {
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
                SalesIQCache.setNoFormFields(false)
                val dept = DepartmentsUtil.getValidDepartments(true, null).get(0)
                salesIQChat?.deptid = dept.id
                salesIQChat?.departmentName = dept.name
                salesIQChat?.question = message
                salesIQChat?.status = 5
                CursorUtility.syncConversation(salesIQChat)
                val questionMessage: Message? = salesIQChat?.chid?.let {
                    chatViewModel.getQuestionBlocking(it)
                }
                sendQuestionWithConsent(salesIQChat, questionMessage, false)
                pendingMessage = pendingMessage?.copy(sendState = Message.Status.Sending)
            } else {
                salesIQChat?.draft = ""
                salesIQChat?.status = 5
                salesIQChat?.question = message
                CursorUtility.syncConversation(salesIQChat)
                addFormIntroMessage(true)
            }
            pendingMessage?.let {
                chatViewModel.addMessageBlocking(it)
            }
        }
    }

    /**
     * True only when file sharing is on, the input is empty and voice messages are enabled.
     */
    private fun isVoiceMessageAvailable(): Boolean {
        return (isFileSharingAvailable() && isMessageEmpty() && LiveChatUtil.isVoiceMessageEnabled())
    }

    /**
     * Same routing as sendQuestionMessage, but keeps the suggestion details. With forms off, the
     * chat is moved to status 5 and written first. A chat with no form fields builds and sends a
     * fresh Question at once; otherwise the question, carrying its responded details, is stored as
     * Sent before the intro.
     */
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
                val newQuestion = Message.newInstance(
                    salesIQChat!!.convID,
                    salesIQChat?.visitorid,
                    salesIQChat!!.chid,
                    Message.Type.Question,
                    Message.Status.Sending,
                    currentTime,
                    LiveChatUtil.getString(currentTime),
                    message,
                    currentTime,
                    currentTime,
                    LiveChatUtil.getAnnonID(),
                    LiveChatUtil.getVisitorName()
                )
                chatViewModel.addMessageAsync(newQuestion)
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
                    chatViewModel.addMessageBlocking(it)
                }
                addFormIntroMessage(true)
            }
        }
    }

    /**
     * The chat is the given one, else "temp_chid", else "trigger_temp_chid". A stored department
     * is used as is. Exactly one valid department is taken automatically. Several open a list
     * whose tap continues in onDepartmentSelected. None either deletes a fresh chat or returns a
     * status 5 or 6 chat to status 6 without its question.
     */
    private fun selectDepartmentAndStart(chat: SalesIQChat?, message: String?, respondedMessage: Message.RespondedMessage?) {
        salesIQChat = chat ?: LiveChatUtil.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        salesIQChat?.takeIf { it.isNotNull() }?.let { salesIQChat ->
            salesIQChat.question = message
            val requireChatGDPRConsent = LiveChatUtil.requireChatGDPRConsent()
            if (!requireChatGDPRConsent) {
                CursorUtility.syncConversation(this@ChatFragment.salesIQChat)
            }

            // Status 5 and 6 chats ask getValidDepartments with true.
            val activeStatus = salesIQChat.status == 6 || salesIQChat.status == 5
            val departments = DepartmentsUtil.getValidDepartments(activeStatus, null)
            val department =
                    if (salesIQChat.deptid.isNotNull() && !salesIQChat.deptid.isNullOrEmpty()) {
                        if (salesIQChat.status == 6) {
                            salesIQChat.status = 5
                            CursorUtility.syncConversation(this@ChatFragment.salesIQChat)
                        }
                        val department = DepartmentsUtil.getDepartmentEntity(salesIQChat.deptid)
                        department
                    } else when {
                        departments.size == 1 -> {
                            salesIQChat.deptid = departments.first().id
                            salesIQChat.departmentName = departments.first().name
                            // While consent is required, only a status 6 chat, moved to 5 here, is
                            // written before the consent step.
                            if (!requireChatGDPRConsent || salesIQChat.status == 6) {
                                if (salesIQChat.status == 6) {
                                    salesIQChat.status = 5
                                }
                                CursorUtility.syncConversation(this@ChatFragment.salesIQChat)
                            }
                            val department = DepartmentsUtil.getDepartmentEntity(departments.first().id)
                            department
                        }
                        departments.isNotEmpty() -> {
                            val form = DepartmentAdapterNoForm(activity, departments)
                            val alertDialogBuilder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                            val deptLayout = RelativeLayout(activity)
                            deptLayout.setPadding(0, 0, 0, DeviceConfig.dpToPx(10f))
                            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val deptListView = ListView(activity)
                            deptListView.layoutParams = params
                            deptListView.adapter = form
                            deptListView.divider = null
                            deptLayout.addView(deptListView)
                            val titleView = TextView(activity)
                            titleView.setText(R.string.livechat_messages_department)
                            titleView.setPadding(DeviceConfig.dpToPx(10f), DeviceConfig.dpToPx(20f), DeviceConfig.dpToPx(10f), 0)
                            titleView.gravity = Gravity.CENTER
                            titleView.textSize = 20f
                            alertDialogBuilder?.setCustomTitle(titleView)
                            alertDialogBuilder?.setView(deptLayout)
                            val dialog = alertDialogBuilder?.create()

                            deptListView.setOnItemClickListener { parent, clickedView, position, id ->
                                onDepartmentSelected(deptListView, this@ChatFragment, requireChatGDPRConsent, respondedMessage, dialog, parent, clickedView, position, id)
                            }
                            dialog?.setOnCancelListener {
                                onQuestionDialogDismiss(it)
                            }
                            dialog?.show()
                            // The dialog's item click carries on from here, so this call returns.
                            return@let
                        }
                        else -> {
                            // No department is available: drop a fresh conversation, or mark an existing one as ended
                            if (salesIQChat.status != 5 && salesIQChat.status != 6) {
                                // A fresh chat is removed from storage and the screen returns to
                                // the no-chat state.
                                CursorUtility.delete(
                                        activity?.contentResolver, ZohoLDContract.ChatConversation.contenturi, "CHATID=?",
                                        arrayOf(salesIQChat.chid)
                                )
                                this@ChatFragment.salesIQChat = null
                                LiveChatUtil.removeActiveChatPKID()
                                refreshChatUI()
                                return@let
                            }
                            salesIQChat.question = ""
                            salesIQChat.status = 6
                            CursorUtility.syncConversation(this@ChatFragment.salesIQChat)
                            salesIQChat.chid?.let { chatViewModel.deleteMessage(it, Message.Type.Question) }
                            refreshChatUI()
                            return@let
                        }
                    }
            // Runs only for the stored or single-department cases; the department's availability
            // decides between starting and missed.
            checkChatConsentAndCallAddVisitor(salesIQChat, salesIQChat.question, LiveChatUtil.getChatConsentConfig(), department.isAvailable, respondedMessage)
        }
    }

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    fun clearConversationId() {
        conversationId = null
    }

    /**
     * A RespondedMessage is built only when any of type, value or script is set. Status 2 sends it
     * as a reply. Status 6 asks for consent when required, with Accept sending the question and
     * Cancel restoring the text, or sends the question directly. Other statuses do nothing.
     */
    override fun doSendMessage(message: String, type: Message.Type?, value: Any?, script: String?) {
        val respondedMessage = if (type.isNotNull() || value.isNotNull() || script.isNotNull()) Message.RespondedMessage(type, value, script) else null

        salesIQChat?.takeIf { it.isNotNull() }?.let { salesIQChat ->
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            if (salesIQChat.status == 2) {
                sendRespondedMessage(message, respondedMessage)
            } else if (salesIQChat.status == 6) {
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val alertDialogBuilder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                    val dialogView = activity?.layoutInflater?.inflate(R.layout.siq_dialog_textview, null)
                    alertDialogBuilder?.setView(dialogView)
                    alertDialogBuilder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))
                    val joinChatLabel = dialogView?.findViewById<TextView>(R.id.siq_dialog_textview)
                    joinChatLabel?.typeface = DeviceConfig.getRegularFont()
                    joinChatLabel?.movementMethod = LinkMovementMethod.getInstance()
                    val gdprMessage = getString(R.string.livechat_gdpr_chatconsent)
                    val learnMore = getString(R.string.livechat_gdpr_learnmore)
                    val url = LiveChatUtil.getChatConsentPolicyUrl()
                    if (TextUtils.isEmpty(url)) {
                        joinChatLabel?.text = gdprMessage
                    } else {
                        val learnMoreSpannableString = SpannableString("$gdprMessage $learnMore")
                        learnMoreSpannableString.setSpan(DoSendMessageClickableSpan(url, this), gdprMessage.length + 1, learnMoreSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        learnMoreSpannableString.setSpan(ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)), gdprMessage.length + 1, learnMoreSpannableString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        joinChatLabel?.text = learnMoreSpannableString
                    }
                    alertDialogBuilder?.setOnCancelListener {
                        restoreDraftText(message, it)
                    }
                    alertDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { dialogInterface, which ->
                        onConfirmSendMessage(message, dialogInterface, which)
                    }
                    alertDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialogInterface, which -> dismissDialog(dialogInterface, which) }
                    val dialog = alertDialogBuilder?.create()
                    dialog?.setOnShowListener { applyAccentColorToButtons(dialog, it) }
                    dialog?.show()
                } else {
                    sendQuestionMessage(message)
                    updateQueueLayout()
                }
            }
        }
    }

    @Throws(Exception::class)
    fun initChatView() {
        lifecycleScope.launch {
            if (chatId == null) {
                throw Exception("Chat id is empty")
            }

            if (conversationId.isNull() || salesIQChat.isNull()) {
                salesIQChat = withContext(Dispatchers.IO) {
                    LiveChatUtil.getChat(chatId)
                }
                if (salesIQChat.isNotNull()) {
                    conversationId = salesIQChat?.convID
                }
            }

            initializeChatView()
            doOnResume()
        }

    }

    fun joinProactiveChat() {
        showChatConsentDialog(salesIQChat, LiveChatUtil.getChatConsentConfig())
    }

    /**
     * Turns on the options menu, applies the configured locale and sets up the host action bar
     * with the toolbar colour and an up button.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        applyLocale()

        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
        toolbar = (activity as? ChatActivity)?.toolbar

        actionBar?.let { actionBar ->
            if (context.isNotNull()) {
                actionBar.setBackgroundDrawable(
                        ColorDrawable(
                                context?.let {
                                    ResourceUtil.getColorAttribute(
                                            it,
                                            R.attr.siq_toolbar_backgroundcolor
                                    )
                                }!!
                        )
                )
            }
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setSubtitle(null)
        }
    }

    /**
     * Opens the policy link through the listener's launchBrowserView with the accent colour of the
     * tapped view.
     */
    internal inner class DoSendMessageClickableSpan(private val url: String, private val fragment: FormMessageAPIListener) : ClickableSpan() {
        override fun onClick(v: View) {
            fragment.launchBrowserView(url, ResourceUtil.fetchAccentColor(v.context))
        }
    }

    /**
     * Results are handled by onActivityResultCoroutine in lifecycleScope, which also receives the
     * cancelled results faked by the permission dialogs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lifecycleScope.launch {
            onActivityResultCoroutine(this@ChatFragment, requestCode, resultCode, data)
        }
    }

    /**
     * Clears the current chat id and signals that the chat view closed. For chats other than
     * status 4 it updates the unread badge, and also resets the unread count on the IO dispatcher
     * unless consent is required. Then it hides the keyboard. Errors are logged, the chat bubble
     * refresh is posted on the app manager's handler, and it always returns false.
     */
    override fun onBackPressed(): Boolean {
        try {
            LiveChatUtil.removeCurrentChatPKID()
            LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", salesIQChat)
            if (isNotNull(salesIQChat) && salesIQChat?.status != 4) {
                if (!LiveChatUtil.requireChatGDPRConsent()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        chatViewModel.updateUnreadCount(salesIQChat!!.chid, 0)
                    }
                }
                LiveChatUtil.updateBadgeListener(ZohoLiveChat.Notification.getBadgeCount())
            }
            try {
                LiveChatUtil.hideKeyboard(view)
            } catch (e1: Exception) {
                LiveChatUtil.log(e1)
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        if (isNotNull(ZohoLiveChat.getApplicationManager())) {
            ZohoLiveChat.getApplicationManager()?.handler?.post { refreshChatBubble() }
        }
        return false
    }

    /**
     * Opens the full-screen card image with the sender name (HTML unescaped, with smileys), the
     * server time, the message id and the card image.
     */
    override fun onBotCardImageClick(message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            val imageIntent = Intent(context, ViewBotCardImageActivity::class.java)
            imageIntent.putExtra(
                "IMAGEDNAME",
                SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString()
            )
            imageIntent.putExtra("IMAGETIME", message.serverTime)
            imageIntent.putExtra("IMAGEID", message.id)
            imageIntent.putExtra("IMAGEURI", message.meta?.displayCard?.image)
            startActivity(imageIntent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * Offline only shows a toast. Otherwise the visitor's text is added as a message. The answer
     * is sent as the selection flag, "true" or "false", for the proactive chat saved in
     * "proactive_chid" while a proactive form is running, else the "temp_chid" chat, else the
     * trigger chat. It carries the new message's id and needs one.
     */
    override fun onCampaignSuggestionSelection(text: String, selection: Boolean) {
        if (DeviceConfig.isConnectedToInternet()) {
            if (isNotNull(chatViewHolder.msgEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }

            val message = text
            val serverTime = LDChatConfig.getServerTime()
            val sender = LiveChatUtil.getAnnonID()
            val messageTime = serverTime
            val senderName = LiveChatUtil.getVisitorName()
            val question = ""
            val msgType = Message.Type.Text
            val msgState = Message.Status.Sending

            val newUserMsg = MessagesUtil.getNewMessageInstance(salesIQChat, message, messageTime, sender, senderName, question, msgType, msgState)
            if (newUserMsg != null) {
                chatViewModel.addMessageAsync(newUserMsg)
            }

            var chat: SalesIQChat? = null
            val prefChatID = DeviceConfig.getPreferences()?.getString("proactive_chid", null)
            if (isNotNull(prefChatID) && LiveChatUtil.isProActiveFormContextStarted()) {
                chat = LiveChatUtil.getChat(prefChatID)
            }
            if (chat == null) {
                chat = LiveChatUtil.getChat("temp_chid")
            }
            if (chat == null) {
                chat = LiveChatUtil.getChat("trigger_temp_chid")
            }
            var sendFormMessageAPI: SendFormMessageAPI? = null
            if (newUserMsg != null && newUserMsg.id != null) {
                sendFormMessageAPI = SendFormMessageAPI(chat, LiveChatUtil.getAVUID(), selection.toString(), newUserMsg.id!!)
            }
            if (sendFormMessageAPI != null) {
                sendFormMessageAPI.setFormMessageAPIListener(this)
                sendFormMessageAPI.start()
            }

        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cancelling an upload marks the message Failure and clears its progress, so it can be resent
     * from the failed-message sheet.
     */
    override fun onCancelIconClick(chatId: String, messageId: String) {
        chatViewModel.updateMessageStatus(chatId, messageId, Message.Status.Failure)
        chatViewModel.updateMessageProgress(chatId, messageId, null)
    }

    /**
     * Same as the single card, but uses the carousel element at the position; an out-of-range
     * position throws and is logged.
     */
    override fun onCarouselBotCardImageClick(message: Message, position: Int) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            val imageIntent = Intent(context, ViewBotCardImageActivity::class.java)
            imageIntent.putExtra(
                "IMAGEDNAME",
                SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString()
            )
            imageIntent.putExtra("IMAGETIME", message.serverTime)
            imageIntent.putExtra("IMAGEID", message.id)
            val element = message.meta?.displayCard?.elements?.get(position)
            imageIntent.putExtra("IMAGEURI", element?.image)
            imageIntent.putExtra("position", position)
            imageIntent.putExtra("id", element?.id)
            startActivity(imageIntent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * The action button builds the attachment dialog. Screenshot is offered only when allowed and
     * no capture is running, camera always, and file sharing when allowed. The send button is
     * handled only when its trimmed text is not empty.
     */
    override fun onClick(view: View) {
        when (view) {
            chatViewHolder.actionLayout -> {
                if (LiveChatUtil.isFileSharingEnabled()) {
                    val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                    val adapter = AttachmentDialogAdapter()
                    if (LiveChatUtil.canShowScreenshotOption() && !SystemUtil.istakescreenshot) {
                        adapter.add(
                            SalesIQAttachmentDialog(
                                getString(R.string.livechat_messages_option_takescreenshot),
                                R.drawable.salesiq_vector_screenshot
                            )
                        )
                    }
                    adapter.add(
                        SalesIQAttachmentDialog(
                            getString(R.string.livechat_messages_option_takephoto),
                            R.drawable.salesiq_vector_camera
                        )
                    )
                    if (LiveChatUtil.showFileShare()) {
                        adapter.add(
                            SalesIQAttachmentDialog(
                                getString(R.string.livechat_messages_option_sharefile),
                                R.drawable.salesiq_vector_attach
                            )
                        )
                    }
                    val recyclerView =
                        RecyclerView(requireContext()).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            layoutManager = LinearLayoutManager(context)
                            this.adapter = adapter
                        }
                    builder?.setView(recyclerView)
                    adapter.setDialogClickListener { onAttachmentItemClick(adapter, it) }
                    attachmentDialog = builder?.create()
                    attachmentDialog?.show()
                }
            }

            chatViewHolder.sendLayout -> {
                // Any send ends waiting for a triggered bot.
                ConversationsUtil.currentTriggerWaitingChat = null
                val enteredTextMessage = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
                if (enteredTextMessage.isEmpty()) return
                val salesIQForm = SalesIQCache.getSalesIQForm()
                val messageWithForm = SalesIQCache.getCurrentSalesIQFormMessage()
                // Without forms, or with a single department, the plain send path is used.
                if ((messageWithForm == null && salesIQForm == null) || LiveChatUtil.hasOnlySingleDepartment(messageWithForm) || LiveChatUtil.hasOnlySingleDepartment(salesIQForm)) {
                    sendTextMessage(enteredTextMessage)
                    return
                }
                if (!LiveChatUtil.isFormEnabled()) {
                    sendTextMessage(enteredTextMessage)
                    return
                }
                // With consent required, the form path runs only after Accept.
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    askGdprConsentPopUp(enteredTextMessage) { di: DialogInterface, which: Int ->
                        onConfirmSendEnteredMessage(
                            enteredTextMessage,
                            di,
                            which
                        )
                    }
                    return
                }
                sendEnteredMessage(enteredTextMessage)
            }
        }
    }

    /**
     * The locale is applied again and every row is rebound.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLocale()
        messagesAdapter?.notifyDataSetChanged()
    }

    /**
     * Item 2 (end chat) appears for a chat known to the server that is not in status 7, 6, 4 or 3.
     * Item 1 (email transcript) appears for a status 4 chat with an attender and a visitor id when
     * transcripts are enabled and shown. onOptionsItemSelected matches these ids.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        try {
            if (isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 4 && salesIQChat?.status != 3 && isNotNull(salesIQChat?.visitorid)) {
                val typefaceSpan = CustomTypefaceSpan(DeviceConfig.getRegularFont())
                val endChatTitle: Spannable =
                    SpannableString(context?.getString(R.string.livechat_messages_option_endchat))
                endChatTitle.setSpan(typefaceSpan, 0, endChatTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                menu.add(0, 2, 0, endChatTitle)
            } else if (isNotNull(salesIQChat) && salesIQChat?.status == 4 && LiveChatUtil.getString(salesIQChat?.attenderid).isNotEmpty() && !TextUtils.isEmpty(
                    salesIQChat?.visitorid
                ) && LiveChatUtil.isEmailTranscriptOptionEnabled() && LiveChatUtil.showEmailTranscript()
            ) {
                menu.add(0, 1, 0, R.string.livechat_messages_email_title)
            }
            if (activity != null) {
                activity?.window?.statusBarColor =
                    ResourceUtil.getColorAttribute(activity, R.attr.siq_statusbar_color)
            }

            if (isNotNull(context)) {
                actionBar?.setBackgroundDrawable(
                    ColorDrawable(ResourceUtil.getColorAttribute(context, R.attr.siq_toolbar_backgroundcolor))
                )
            }
            setTitle()
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The view model is fetched first because the receiver and the launched setup use it. Without
     * arguments nothing is loaded. The setup order is: wait for the trigger so its typing row
     * appears, load the chat into the list, then start the collectors.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                chatReceiver,
                IntentFilter("receivelivechat")
            )
        }
        val view = inflater.inflate(R.layout.siq_fragment_chat, container, false)
        chatViewHolder = ChatViewHolder(view)
        arguments?.let {
            chatId = it.getString("chid", null)
            conversationId = it.getString("convID", null)
            savedIndex = it.getInt("unreadCount", 0)
            lifecycleScope.launch {
                waitForTriggerIfNeeded()
                initializeRecyclerView(conversationId, chatId)
                collectDataFromViewModel()
            }
        }
        return view
    }

    /**
     * With consent required, the department is sent only after Accept.
     */
    override fun onDepartmentSelection(department: Department) {
        if (LiveChatUtil.requireChatGDPRConsent()) {
            askGdprConsentPopUp("", { _: DialogInterface?, _: Int ->
                changeDepartment(department)
            })
        } else {
            changeDepartment(department)
        }
    }

    /**
     * Marks the chat screen as no longer live. When conversations are disabled, a status 3 or 4
     * chat is deleted locally in the application scope, which outlives this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        DeviceConfig.setChatUILive(false, "temp_chid")
        MobilistenCoroutine.applicationScope.launch {
            if (!LiveChatUtil.isConversationEnabled()) {
                val chat = LiveChatUtil.getChat(chatId)
                if (chat != null && (chat.status == 4 || chat.status == 3)) {
                    val resolver = MobilistenInitProvider.application()?.contentResolver
                    CursorUtility.deleteConversation(resolver, chat.visitorid, chat.chid, true, false)
                }
            }
        }
    }

    /**
     * Clears the pending trigger and cancels its wait, so no timeout toast appears. The receiver
     * registered in onCreateView is removed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ConversationsUtil.currentTriggerWaitingChat = null
        pollingJob?.cancel()
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(chatReceiver)
        } 
    }

    /**
     * The address field is prefilled with the visitor's known email. Send checks the address in
     * showEmailConfirmDialog, and the keyboard is forced open after the dialog shows.
     */
    override fun onEmailTranscriptClick() {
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
        if (ZohoLiveChat.Visitor.getEmail().isNotNull()) {
            setMessageText(emailEditText, ZohoLiveChat.Visitor.getEmail())
        }
        linearLayout.addView(emailEditText)
        builder?.setView(linearLayout)
        builder?.setTitle(R.string.livechat_messages_email_dialog_title)
        builder?.setPositiveButton(R.string.livechat_messages_email_send) { dialog, which ->
            showEmailConfirmDialog(emailEditText, this@ChatFragment, dialog, which)
        }
        builder?.setOnDismissListener { dialog -> onDialogCancel(dialog) }
        val dialog: AlertDialog? = builder?.create()
        dialog?.setOnShowListener { dialogInterface -> applyDialogButtonColors(dialog, this@ChatFragment, dialogInterface) }
        dialog?.show()
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            0
        )
    }

    override fun onFileClick(file: File) {
        val showFile = Intent(Intent.ACTION_VIEW)
        showFile.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        var uri: Uri? = null
        if (activity != null) {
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

    /**
     * End-chat timer finished: the countdown bar is hidden.
     */
    override fun onFinish() {
        chatViewHolder.timerLayout.visibility = View.GONE
    }

    /**
     * The chat is looked up by id, then as "temp_chid", then as "trigger_temp_chid". Status 7 asks
     * for consent and joins. An offline department with a waiting time leaves the chat as missed.
     * A real chid joins proactively, and a temp chat sends its stored question.
     */
    override fun onFormComplete(chatId: String) {
        salesIQChat = LiveChatUtil.getChat(chatId)

        salesIQChat = salesIQChat ?: LiveChatUtil.getChat("temp_chid")
        salesIQChat = salesIQChat ?: LiveChatUtil.getChat("trigger_temp_chid")
        if (salesIQChat.isNotNull()) {
            val department = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
            if (salesIQChat != null && salesIQChat?.status == 7) {
                showChatConsentDialog(salesIQChat, LiveChatUtil.getChatConsentConfig())
            } else if (!department.isAvailable() && LiveChatUtil.getEmbedWaitingTime() > 0) {
                leaveChatAsMissed(salesIQChat!!.chid)
            } else {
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
            // The chosen department is the one the conversation starts with once the form completes.
            salesIQChat?.deptid = department.id
            salesIQChat?.departmentName = department.name
            CursorUtility.syncConversation(salesIQChat)

            // The department name is the answer; an empty message id is passed because no visitor
            // message was stored for it.
            val api =
                SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), department.name, emptyString())
            api.setFormMessageAPIListener(this)
            api.start()
            updateQueueLayout()
        } else {
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Online only. Clears the draft and input, stores a "-" message one millisecond after the
     * server time, and sends it as a form answer with meta type "skip" and value "-".
     */
    override fun onFormMessageSkip() {
        if (DeviceConfig.isConnectedToInternet()) {
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            salesIQChat?.draft = ""
            salesIQChat?.lastmsgtime = LDChatConfig.getServerTime()
            CursorUtility.syncConversation(salesIQChat)
            chatViewHolder.msgEditText.setText("")
            val skipMessage = createMessage(
                salesIQChat, "-", 1 + LDChatConfig.getServerTime(),
                status = Message.Status.Sent
            )
            if (skipMessage.isNotNull()) {
                skipMessage?.let { chatViewModel.addMessageAsync(it) }
                val api = SendFormMessageAPI(salesIQChat, LiveChatUtil.getAVUID(), "-", skipMessage?.id)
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

    /**
     * Handles the onImageClick event.
     *
     * @param imageView The view that was clicked.
     * @param message The message associated with the view.
     */
    override fun onImageClick(imageView: ImageView, message: Message) {
        // Senders whose id starts with "$" get the localized "you" name; others get their display
        // name, HTML unescaped with smileys. The viewer is added over the chat in
        // siq_articles_framelayout and put on the back stack.
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            val fragment: Fragment = ImageViewerFragment()
        val bundle =  Bundle()
            bundle.putString("chat_id", salesIQChat?.chid)
            bundle.putString("message_id", message.id)
            bundle.putLong("time", message.serverTime)
        if(message.sender != null && message.sender!!.startsWith("$") && isNotNull(context)){
            val senderName: String? = context?.resources?.getString(R.string.livechat_messages_you)
            senderName?.let { bundle.putString("display_name", it) }
        } else {
            val senderName = SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString()
            bundle.putString("display_name", senderName)
        }
            if(message.attachment?.fileName != null) bundle.putString("file_name",message.attachment?.fileName)
            fragment.arguments = bundle
            if (isNotNull(activity)) {
                @Suppress("DEPRECATION")
                activity?.supportFragmentManager?.beginTransaction()
                    ?.setReorderingAllowed(true)
                    ?.add(R.id.siq_articles_framelayout, fragment, ImageViewerFragment::class.java.name)
                    ?.addToBackStack(ImageViewerFragment::class.java.name)
                    ?.commit()
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }

    /**
     * Opens the prechat form for this chat on the back stack; commitAllowingStateLoss lets the
     * commit go through even after the state has been saved.
     */
    override fun onInlineForm() {
        val fragment: Fragment = PrechatFormFragment()
        val bundle =  Bundle()
        bundle.putString("chid", salesIQChat?.chid)
        fragment.arguments = bundle
        if (activity != null) {
            @Suppress("DEPRECATION")
            activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.siq_articles_framelayout, fragment, PrechatFormFragment::class.java.name)
                ?.addToBackStack(PrechatFormFragment::class.java.name)
                ?.commitAllowingStateLoss()
        }
    }

    /**
     * Handles the onLoadMoreClick event.
     *
     * @param message The message associated with the view.
     */
    override fun onLoadMoreClick(message: Message) {
        // Asks for messages older than the tapped row's server time, for chats known to the server
        // or in status 7.
        if (isNotNull(salesIQChat?.visitorid) || salesIQChat?.status == 7) {
            chatViewModel.syncMessagesTranscript(
                salesIQChat?.convID,
                salesIQChat?.visitorid,
                salesIQChat!!.chid,
                salesIQChat?.rchatid,
                chatsince = message.serverTime,
                ended = salesIQChat?.status == 7,
                type = ChatViewModel.MessageSyncType.LoadMore
            )
        }
    }

    /**
     * Handles the onMessageFailedIconClick event.
     *
     * @param message The message associated with the view.
     * @param position The position of the message in the list.
     */
    override fun onMessageFailedIconClick(message: Message, position: Int) {
        showFailedMessageOptions(message)
    }

    /**
     * Handles the onMessageLongClick event.
     *
     * @param message The message that was long clicked.
     */
    override fun onMessageLongClick(message: Message) {
        // Only Text and Question messages are copied; the toast shows even when no activity is
        // attached.
        if(message.messageType == Message.Type.Text || message.messageType == Message.Type.Question) {
            if (isNotNull(activity)) {
                val clipboard: ClipboardManager = (if (activity != null) activity?.getSystemService(Context.CLIPBOARD_SERVICE) else null) as ClipboardManager
                val clip = ClipData.newPlainText(message.message, message.message)
                clipboard.setPrimaryClip(clip)
            }
            Toast.makeText(context,R.string.livechat_messages_action_copy_success, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles the onNetworkChange event.
     *
     * @param isConnected A boolean indicating whether the device is connected to the internet.
     */
    override fun onNetworkChange(isConnected: Boolean) {
    }

    /**
     * Handles the onOptionsItemSelected event.
     *
     * @param item The menu item that was selected.
     * @return A boolean indicating whether the item selection was handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home triggers the back press. Item 2 loads the chat from the arguments if needed, by
        // conversation id before chat id, and asks to confirm ending. Item 1 opens the transcript
        // email dialog. share_image is only consumed.
        val id = item.itemId
        if (id == android.R.id.home) {
            if (isNotNull(activity)) {
                activity?.onBackPressed()
            }
            return true
        } else if (id == R.id.share_image) {
            return true
        } else if (id == 2) {
            if (salesIQChat == null) {
                val chatId = if (isNotNull(arguments)) arguments?.getString("chid", null) else null
                val conversationId = if (isNotNull(arguments)) arguments?.getString("convID", null) else null
                salesIQChat = if (isNotNull(conversationId)) {
                    LiveChatUtil.getChatFromConvID(conversationId)
                } else {
                    LiveChatUtil.getChat(chatId)
                }
            }
            if (isNotNull(salesIQChat)) {
                showEndChatConfirmation()
            }
            return true
        } else if (id == 1) {
            onEmailTranscriptClick()
            return true
        }
        return false
    }

    /**
     * Handles the onPause event of the fragment lifecycle.
     *
     * It hides the keyboard, cancels any ongoing timers, saves the draft message
     * and closes the audio player.
     */
    override fun onPause() {
        // The three timers are cancelled before the draft is saved; doOnResume rebuilds them from
        // the stored chat.
        super.onPause()
        LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
        DeviceConfig.setChatUILive(false, "temp_chid")
        chatWaitingTimer?.cancel()
        endChatTimer?.cancel()
        queueTimer?.cancel()

        saveDraftMessage()
        AudioPlayer.closeMediaPlayer()
    }

    /**
     * Handles the onQueueFinish event.
     */
    override fun onQueueFinish() {
        // Shows "calculating", restarts the queue clock now and writes the chat. After 2000 ms on
        // a Timer thread, the countdown is rebuilt on the UI thread from the new start time.
        chatViewHolder.queueTimerTextView.text = resources.getString(R.string.livechat_chat_queue_banner_calculating)
        salesIQChat?.queueStartTime = LDChatConfig.getServerTime()
        CursorUtility.syncConversation(salesIQChat)
        Timer().schedule(object: TimerTask() {
            override fun run() {
                if (isNotNull(activity) && isNotNull(salesIQChat)) {
                    activity?.runOnUiThread { updateQueueProgress() }
                }
            }

            private fun updateQueueProgress() {
                val queueStartTime = salesIQChat!!.queueStartTime
                val queueTime = LiveChatUtil.getInteger(salesIQChat!!.queuePosition * salesIQChat!!.queueEndTime)
                startQueueTimer(queueStartTime, queueTime)
            }
        }, 2000)
    }

    /**
     * Handles the onQueueTick event.
     *
     * @param time The remaining queue time in milliseconds.
     */
    override fun onQueueTick(time: Long) {
        // Hours are shown only with minutes, and seconds only when there are no hours. For
        // example, 3725000 ms is "01:02" with the hour unit, 125000 ms is "02:05" with the minute
        // unit, and 45000 ms is "45" with the second unit. The remaining-time part is bolded where
        // it first occurs and tinted over the last characters of the text.
        val formatter = DecimalFormat("00")
        var remainTime = ""
        val hours = time / (1000 * 60 * 60)
        val minutes = time / (1000 * 60) % 60
        val seconds = time / 1000 % 60
        if (hours != 0L) {
            remainTime += formatter.format(hours)
        }
        if (minutes != 0L) {
            if (hours != 0L) remainTime += ":"
            remainTime += formatter.format(minutes)
        }
        if (seconds !=0L && hours ==0L) {
            if (minutes != 0L) remainTime += ":"
            remainTime += formatter.format(seconds)
        }
        val applicationContext : Context? = ZohoLiveChat.getApplicationManager()?.application?.applicationContext
        remainTime = when {
            hours != 0L -> remainTime+ " "+applicationContext?.getString(R.string.time_unit_hour_h)
            minutes != 0L -> remainTime+ " "+applicationContext?.getString(R.string.time_unit_minute_m)
            seconds != 0L -> remainTime+ " "+applicationContext?.getString(R.string.time_unit_second_s)
            else -> remainTime
        }
        val spannableString = SpannableStringBuilder()
        if (remainTime.length > 0) {
            spannableString.append(chatViewHolder.timerLayout.context.resources.getString(R.string.livechat_chat_queue_banner_timeremaining, remainTime))
            val start = spannableString.toString().indexOf(remainTime)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), start, start+remainTime.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ResourceUtil.getColorAttribute(chatViewHolder.timerLayout.context, R.attr.siq_chat_queuebanner_subtitle_textcolor)),spannableString.length - remainTime.length,spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            chatViewHolder.queueTimerTextView.text = spannableString
            chatViewHolder.queueTimerTextView.setTextColor(ResourceUtil.getColorAttribute(chatViewHolder.queueTimerTextView.context, R.attr.siq_chat_queuebanner_subtitle_textcolor))
        }
    }

    /**
     * Sends the reopen request with the chat's visitor id and chid; errors go to handleChatError.
     */
    override fun onReopenClick(chatId: String, message:String, questionId:String) {
        val reOpen = ReOpen(
            message, salesIQChat?.visitorid, questionId,salesIQChat?.chid
        ) { message, code -> onChatError(message, code) }
        reOpen.request()
    }

    /**
     * For status 2 chats, builds the log text on the IO dispatcher, then shows the dialog on the
     * main thread.
     */
    override fun onRequestLog() {
        try {
            lifecycleScope.launch(Dispatchers.IO) {
                if (isNotNull(salesIQChat) && salesIQChat?.status == 2) {
                    val message = RequestLogUtil.requestlogstring()
                    withContext(Dispatchers.Main.immediate){
                        showRequestLogDialog(this@ChatFragment,message)
                    }
                }
            }
        } catch(e : Throwable) {
            LiveChatUtil.log(e)
        }

    }

    /**
     * Every resume re-runs the shared resume steps.
     */
    override fun onResume() {
        super.onResume()
        doOnResume()
    }

    /**
     * A successful retry redraws the rows and the bottom bar.
     */
    override fun onRetry(chatId: String, messageId: String) {
        chatViewModel.retrySendingMessage(chatId, messageId) {
            if (it) {
                retryMessage()
            }
        }
    }

    /**
     * Suggestion details, if any, become a RespondedMessage. Status 2 sends a reply. Status 6 with
     * forms on and consent required asks first; otherwise it sends the question, with details when
     * present, and redraws the queue when forms are on.
     */
    override fun onSuggestionClick(message: String, type: Message.Type?, value: String?, subValue: String?) {
        var respondedMessage: Message.RespondedMessage? = null
        val hasActionType = isNotNull(type) || isNotNull(value) || isNotNull(subValue)
        if (hasActionType) {
            respondedMessage = Message.RespondedMessage(type, value, subValue)
        }
        if (isNotNull(salesIQChat)) {
            if (isNotNull(chatViewHolder.msgEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            if (salesIQChat?.status == 2) {
                sendRespondedMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                var proceed = true
                if (LiveChatUtil.isFormEnabled()) {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        proceed = false
                    }
                }
                if (proceed) {
                    if (respondedMessage != null) sendRespondedQuestion(message, respondedMessage) else sendQuestionMessage(message)
                    if (LiveChatUtil.isFormEnabled()) {
                        updateQueueLayout()
                    }
                } else {

                    val dialogBuilder = getActivity()?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                    val inflater = getActivity()?.getLayoutInflater()
                    val rootView = inflater?.inflate(R.layout.siq_dialog_textview, null)
                    dialogBuilder?.setView(rootView)
                    dialogBuilder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                    val consentText = rootView?.findViewById<TextView>(R.id.siq_dialog_textview)
                    consentText?.setTypeface(DeviceConfig.getRegularFont())
                    consentText?.setMovementMethod(LinkMovementMethod.getInstance())
                    val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                    val learnMore = getString(R.string.livechat_gdpr_learnmore)
                    val consentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                    if (TextUtils.isEmpty(consentPolicyUrl)) {
                        consentText?.setText(consentMessage)
                    } else {
                        // Opens the consent policy page when the "learn more" part is tapped
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentPolicyUrl)))
                            }
                        }
                        val spannableMessageWithUrl = SpannableString(consentMessage + " " + learnMore)
                        spannableMessageWithUrl.setSpan(clickableSpan, consentMessage.length + 1, spannableMessageWithUrl.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableMessageWithUrl.setSpan(ForegroundColorSpan(ResourceUtil.fetchAccentColor(getActivity())), consentMessage.length + 1, spannableMessageWithUrl.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        consentText?.setText(spannableMessageWithUrl)
                    }

                    dialogBuilder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { dialog, which ->
                        onSendMessageConfirmed(respondedMessage, message, dialog, which)
                    }
                    dialogBuilder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, which -> dismissDialog(dialog, which) }
                    val alertDialog1 = dialogBuilder?.create()
                    alertDialog1?.also {
                        it.setOnShowListener { dialog -> tintDialogButtons(alertDialog1, this@ChatFragment, dialog) }
                    }
                    alertDialog1?.show()

                }
            }
        }
    }

    /**
     * Every keystroke refreshes the send button and reconnects the socket if needed. The predict
     * loop is restarted only for status 2 chats while inputText is empty, that is, after a send.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateSendButton(false)
        if (LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
            LDChatConfig.connectToWMS()
        } else if (isNotNull(salesIQChat)) {
            if (salesIQChat?.status == 2 && TextUtils.isEmpty(inputText) && isNotNull(predictHandler)) {
                predictHandler?.removeMessages(0)
                predictHandler?.sendEmptyMessage(0)
            }
        }
    }

    /**
     * Needs a non-zero timerEndTime. The highlight starts where the template's first placeholder
     * is and spans the digits. For example, with the placeholder at index 8 and 30 seconds, the
     * span is 8 to 10.
     */
    override fun onTick(time: Int) {
        if (isNotNull(salesIQChat)) {
            val timeOut = salesIQChat!!.timerEndTime
            if (timeOut != 0) {
                chatViewHolder.timerLayout.visibility = View.VISIBLE
                val template = resources.getString(R.string.livechat_messages_endchattimer)
                val start = template.indexOf("%1\$s")
                val end = time.toString().length + start
                val timerText = String.format(template, time.toString())


                val spannable = SpannableString(timerText)
                val styleColor = Color.parseColor("#D6473F")
                spannable.setSpan(ForegroundColorSpan(styleColor), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                chatViewHolder.timerTextView.text = spannable
            }
        }

    }

    /**
     * Works as the record button only while the input is empty; otherwise it returns false so the
     * click sends text. Down checks the permission, then shows the record layout and starts
     * recording. Move slides the cancel hint. Up or cancel sends a recording of at least one tick,
     * or discards it in status 4.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        var showMicLayout = true
        if (isMessageEmpty()) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Without the permission the touch is consumed: a blocked permission shows the
                // settings dialog, otherwise the system request appears.
                if (isNotNull(activity) && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.RECORD_AUDIO)) {
                        ManifestPermissionUtil.showAndGetAlertDialog(activity, 305, resources.getString(R.string.livechat_permission_microphone)).setOnDismissListener { dialog -> onDialogDismissed(dialog) }
                    } else {
                        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)

                    }
                    return true
                }
                chatViewHolder.recordAudioParentView.visibility = View.VISIBLE
                chatViewHolder.recordButtonIcon.setColorFilter(ResourceUtil.getColorAttribute(chatViewHolder.recordButtonIcon.context, R.attr.siq_chat_input_active_recordiconcolor), PorterDuff.Mode.SRC_ATOP)
                chatViewHolder.inputParentLayout.visibility = View.INVISIBLE
                // The slide-to-cancel distance is a quarter of the display width.
                recordTouchDownX = event.rawX.toInt()
                slideToCancelDistance = DeviceConfig.getFullDisplayWidth() / 4
                startRecording()
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                if (isNotNull(audioRecorder)) {
                    val dX = event.rawX - event.rawX.toInt()
                    if (dX > 0.5) {
                        audioRecorder?.setAnimate(false)
                    } else {
                        audioRecorder?.setAnimate(true)
                    }
                }
                // Sliding the record button far enough cancels the voice note
                val distance = (recordTouchDownX - event.rawX).toInt()
                val isRTL = MobilistenUtil.isRtl()
                if ((isRTL && distance < 0) || !isRTL) {
                    if (distance > 0) {
                        chatViewHolder.recordCancelLayout.x = (-distance).toFloat()
                        val indicatorAlpha = ((slideToCancelDistance - Math.abs(distance)).toFloat()) / (slideToCancelDistance)
                        if (indicatorAlpha > 0 && salesIQChat?.status != 4) {
                            chatViewHolder.recordCancelLayout.alpha = indicatorAlpha
                        } else if (isRecording) {
                            try {
                                if (isNotNull(activity)) {
                                    val vibrator = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    vibrator.vibrate(VibrationEffect.createOneShot(150, 10))
                                }
                            } catch (e: Exception) {
                                LiveChatUtil.log(e)
                            }
                            stopRecording()
                            resetRecordingTimer()
                            val upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0)
                            chatViewHolder.sendLayout.dispatchTouchEvent(upEvent)
                        }
                    } else {
                        chatViewHolder.recordCancelLayout.x = 0f
                        chatViewHolder.recordCancelLayout.alpha = 1f
                    }
                } else {
                    chatViewHolder.recordCancelLayout.x = 0f
                    chatViewHolder.recordCancelLayout.alpha = 1f
                }
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                val recordingOn = isRecording
                stopRecording()
                // At least one 100 ms tick is needed to send.
                if (recordingOn && getRecordDuration() >= 1) {
                    if (salesIQChat?.status == 4) {
                        resetRecordingLayout()
                        resetRecordingTimer()
                        return true
                    }
                    var srcFile: File? = null
                    if (isNotNull(attachmentUri?.path)) {
                        srcFile = File(attachmentUri?.path)
                        MediaScannerConnection.scanFile(activity, arrayOf<String?>(srcFile.absolutePath), null) { path, uri -> onFilePicked(path, uri) }
                    }
                    val mimeType = MobilistenUtil.File.getMimeType(attachmentUri)
                    val fileName = ImageUtils.getFileNameFromUri(attachmentUri)
                    // The part before the last "_" is kept and the new time appended. For example,
                    // "Voice_message-X_123.mp3" becomes "Voice_message-X_<time>.mp3", and
                    // "123.mp3" with no "_" becomes "123_<time>.mp3".
                    var _index = fileName.lastIndexOf("_")
                    if (_index < 0) _index = fileName.length
                    val nameWithoutExtension = fileName.substring(0, _index)
                    val ext = ".mp3"
                    val name = nameWithoutExtension + ext
                    try {
                        val time = LDChatConfig.getServerTime()
                        var newFile: File? = null
                        if (srcFile != null) {
                            val name2 = srcFile.nameWithoutExtension
                            var _index = name2.lastIndexOf("_")
                            if (_index < 0) _index = name2.length
                            val s1 = srcFile.parentFile?.absolutePath + "/" + name2.substring(0, _index) + "_" + time + ext
                            newFile = File(s1)
                        }
                        newFile?.createNewFile()
                        if (newFile != null && srcFile != null && srcFile.exists()) {
                            srcFile.renameTo(newFile)
                        }
                        // Sent as a voice note with the renamed file; the size is 0 when no file
                        // could be made.
                        shareFile(null, newFile, mimeType, newFile?.length()
                                ?: 0, name, time, true)
                    } catch (e: Exception) {
                        LiveChatUtil.log(e)
                    }
                }
                resetRecordingTimer()
                resetRecordingLayout()
            }
        } else {
            showMicLayout = false
        }
        return showMicLayout
    }

    /**
     * An exception from initChatView runs the back-press cleanup.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            initChatView()
        } catch (e: Throwable) {
            onBackPressed()
        }
    }

    /**
     * The waiting time ran out, so the chat is reported as missed.
     */
    override fun onWaitingTimerFinish() {
        MissedVisitor(salesIQChat?.visitorid, true).request()
    }

    override fun onWaitingTimerTick(time: Long) {
        val f = DecimalFormat("00")
        val hour = time / (60 * 60 * 1000) % 24
        val min = time / (60 * 1000) % 60
        val sec = time / 1000 % 60

        var timerText = ""
        if (hour != 0L) {
            timerText += f.format(hour)
        }
        if (min != 0L) {
            if (hour != 0L) {
                timerText += ":"
            }
            timerText += f.format(min)
        }
        if (sec != 0L && hour == 0L) {
            if (min != 0L) {
                timerText += ":"
            }
            timerText += f.format(sec)
        }
    }

    /**
     * Picks the title in this order. Status 3 or 4 shows "#visitid | question", or just the
     * question. A form in progress on a temp or proactive chat shows the waiting-details title. A
     * waiting message shows for a status 1 or 5 real chat with no attender email. Then the
     * attender's name, then the configured chat title, then the default.
     */
    fun setTitle() {
        val waitingMessage = chatViewModel.getStatusMessage(chatId = salesIQChat?.chid, type = GetFlowMessageUseCase.Type.WaitingMessage)
        if (salesIQChat?.status == 3 || salesIQChat?.status == 4) {
            val spannableTitle = SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(salesIQChat?.question))
            val title = if (salesIQChat?.visitid.isNotNull() && salesIQChat?.visitid?.isNotEmpty() == true) {
                "#" + salesIQChat?.visitid + " | " + spannableTitle
            } else {
                spannableTitle.toString()
            }
            actionBar?.title = title
        } else if (LiveChatUtil.isFormContextStarted() && salesIQChat.isNotNull() && ((salesIQChat?.status == 5 || salesIQChat?.status == 1) && (salesIQChat?.chid == "temp_chid" || salesIQChat?.chid == "trigger_temp_chid" || ((salesIQChat?.chid.equals(DeviceConfig.getPreferences()?.getString("proactive_chid", ""), true)) && LiveChatUtil.isProActiveFormContextStarted())))) {
            actionBar?.setTitle(R.string.livechat_conversation_subtitle_waiting_details)
        } else if (waitingMessage != null && salesIQChat.isNotNull() && ((salesIQChat?.status == 1 || salesIQChat?.status == 5) && ((salesIQChat?.attenderEmail == null || salesIQChat?.attenderEmail?.isNotNull() == true && salesIQChat?.attenderEmail?.isEmpty() == true) && (salesIQChat?.chid != "temp_chid" && salesIQChat?.chid != "trigger_temp_chid")))) {
            actionBar?.title = waitingMessage
        } else if (salesIQChat.isNotNull() && salesIQChat?.attenderName?.isNotEmpty() == true) {
            actionBar?.title = SmileyParser.getInstance().addSmileySpans(salesIQChat?.attenderName?.unEscapeHtml())
        } else if (ZohoLiveChat.Chat.getTitle().isNotNull()) {
            actionBar?.title = ZohoLiveChat.Chat.getTitle()
        } else {
            actionBar?.setTitle(R.string.livechat_messages_title)
        }
    }

    /**
     * Sends a finished screenshot once: the flag and the stored image are cleared after it is
     * copied and shared as "image/jpg".
     */
    fun shareScreenshot() {
        try {
            if (SystemUtil.istakescreenshot) {
                if (SystemUtil.screenurl.isNotNull()) {
                    SystemUtil.istakescreenshot = false
                    val imageName = SystemUtil.screenurl.getName()
                    val file = ImageUtils.putImageInSdcard(SystemUtil.screenurl,imageName)
                    shareFile(null,file,"image/jpg",file.length(),imageName)
                    SystemUtil.screenurl = null
                }
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }

    }

    /**
     * Loads older messages when the last index, the oldest row at the top, is visible and the view
     * model reports more data, for chats known to the server or in status 7. One condition is an
     * unfinished top sync whose oldest message has an unknown (-1) or greater-than-1 sequence id.
     * The other is a pending sync not yet sent.
     */
    inner class MessagesScrollListener : RecyclerView.OnScrollListener() {

        private var childCount = 0
        private var itemCount = 0
        private var lastVisiblePosition = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            itemCount = layoutManager?.itemCount ?: 0
            childCount = layoutManager?.childCount ?: 0
            lastVisiblePosition = layoutManager?.findLastVisibleItemPosition() ?: 0
            val messages = chatViewModel.messagesStateFlow.value
            // Sorting by server time descending and taking the last gives the oldest message,
            // whose time is where the sync starts.
            val lastMessage = messages?.sortedByDescending { it.serverTime }?.lastOrNull()
            if ((chatViewModel.messagesSyncDataStateFlow.value.moreDataAvailable) && (salesIQChat?.visitorid.isNotNull() || salesIQChat?.status == 7) && lastVisiblePosition == itemCount - 1) {
                val shouldSyncTopMessages =
                    chatViewModel.syncedMessageDataStateFlow.value.isTopSyncCompleted == false && lastMessage?.serverTime.isNotNull() && ((lastMessage?.sequenceId ?: -1L) == -1L || (lastMessage?.sequenceId ?: -1L) > 1L)
                val shouldSyncPendingMessages = isPendingQuestionSent.not()

                // Sync older messages when scrolled to the top, or once for the pending messages
                if (shouldSyncTopMessages || shouldSyncPendingMessages) {
                    chatViewModel.syncMessagesTranscript(
                        convId = salesIQChat?.convID,
                        visitorId = salesIQChat?.visitorid,
                        chatId = salesIQChat!!.chid,
                        recentChatId = salesIQChat?.rchatid,
                        startTime = lastMessage?.serverTime,
                        canUpdateTopSyncStatus = salesIQChat?.status == 7,
                        status = shouldSyncPendingMessages
                    )

                    isPendingQuestionSent = true
                }
            }
        }
    }

    /**
     * Sends the trimmed input to PredictMessageStatus when it differs from the last sent text,
     * ignoring case, then reposts itself after 3000 ms. With no chat it only reposts.
     */
    private inner class PredictHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            if (salesIQChat == null) {
                sendEmptyMessageDelayed(0, 3000)
                return
            }
            val inputMessage: String = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
            if (!inputText.equals(inputMessage, ignoreCase = true)) {
                PredictMessageStatus(salesIQChat?.visitorid, inputMessage, LiveChatUtil.getSID(), salesIQChat?.chid).request()
                inputText = inputMessage
            }
            sendEmptyMessageDelayed(0, 3000)
        }
    }

    private inner class RecordAudioHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            // One tick runs every 100 ms and adds one to the counter, so the limit of 3600 is
            // reached after six minutes. Ticks continue only while isRecordTimerRunning is true.
            if (recordTicks <= maxRecordTicks && isRecordTimerRunning) {
                // Formats elapsed wall time in UTC so no zone offset is added. For example, 83450
                // ms shows "1:23.450", since the millisecond field prints all its digits.
                val timeZone = TimeZone.getTimeZone("UTC")
                val simpleDateFormat = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                simpleDateFormat.timeZone = timeZone
                val timeStr = simpleDateFormat.format(Date(System.currentTimeMillis() - recordStartTime))
                chatViewHolder.recordTimeView.text = timeStr
                recordTicks++
                recordAudioHandler?.sendEmptyMessageDelayed(0, 100)
            }
            // At the limit, a synthetic ACTION_UP on the send button runs onTouch's send path.
            if (recordTicks >= maxRecordTicks) {
                try {
                    val upEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP, 0f, 0f, 0
                    )
                    chatViewHolder.sendLayout.dispatchTouchEvent(upEvent)
                } catch (e: Exception) {
                    LiveChatUtil.log(e)
                }
            }
        }
    }

    /** The stored messages of the chat, each time they change, go to the list. */
    private fun messagesStateCollector(fragment: ChatFragment): suspend (List<Message>?) -> Unit = { messages ->
        if (messages != null && fragment.salesIQChat.isNotNull()) fragment.loadMessagesToAdapter(messages)
    }

    /** A finished sync adds or drops the loading rows: the list is built again. */
    private fun syncedMessageDataCollector(fragment: ChatFragment): suspend (ChatViewModel.SyncedMessageData) -> Unit = {
        fragment.chatViewModel.messagesStateFlow.value?.let { messages ->
            if (fragment.salesIQChat.isNotNull()) fragment.loadMessagesToAdapter(messages)
        }
    }

    /** Upload progress redraws the rows. */
    private fun transferProgressCollector(fragment: ChatFragment) = FlowCollector<ChatViewModel.TransferProgress?> { progress ->
        if (progress != null) fragment.messagesAdapter?.notifyDataSetChanged()
    }

    /** Accepting the consent of a proactive chat saves it and joins the chat. */
    private fun onChatConfirmClick(fragment: ChatFragment, chat: SalesIQChat?, dialog: DialogInterface, which: Int) {
        fragment.saveGdprConsent()
        chat?.let { fragment.refreshChat(it) }
        dialog.dismiss()
    }

    /** Declining it leaves the waiting chat as missed. */
    private fun endWaitingChat(chat: SalesIQChat?, fragment: ChatFragment, dialog: DialogInterface, which: Int) {
        MissedVisitor(chat?.visitorid, false).request()
        dialog.dismiss()
    }

    /** Sends the chat's stored question while the chat has not reached the server yet. */
    private suspend fun getQuestionFromDbAndSend() {
        val chat = salesIQChat ?: return
        // Only a chat not yet on the server but with a department has a question left to send.
        if (chat.visitorid != null || chat.deptid == null) return
        val question = chatViewModel.getQuestion(chat.chid) ?: return
        // Only a question still in Sending state is sent; failed ones wait for a manual resend.
        if (question.status != Message.Status.Sending) return
        withContext(Dispatchers.Main) { sendQuestionWithConsent(chat, question, false) }
    }

    /** Sends the chat's question as the answer to the current step of [salesIQForm]. */
    private suspend fun sendFormMessage(salesIQForm: SalesIQForm) {
        // Only chats not yet on the server answer the form with their stored question.
        val question = salesIQChat?.takeIf { it.visitorid == null }?.question ?: return
        withContext(Dispatchers.Main) { sendFormMessage(question, false, null) }
    }

    /** The send and voice buttons follow the draft that was just put in the input. */
    private fun refreshDraftState() {
        updateSendButton(false)
        updateActionButton()
    }

    /** A message that is sent again shows its new state at once. */
    private fun retryMessage() {
        messagesAdapter?.notifyDataSetChanged()
        handleBottomView()
    }

    /** The parts of the screen that follow the chat's status: the list rows and the end-chat timer. */
    private fun updateChatUI() {
        messagesAdapter?.salesIQChat = salesIQChat
        if (salesIQChat?.status != 2) chatViewHolder.timerLayout.visibility = View.GONE
    }

    companion object {
        private var lastPosition: Int? = null

        /**
         * Writes the tapped department to the chat. When consent is not required, or the chat is
         * status 6, the chat is also written, with status 6 moved back to 5 first. The
         * department's availability then goes to the consent and start step, and the list dialog
         * is dismissed.
         */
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
            deptListView.getItemAtPosition(position).apply {
                with(this as Department) {
                    fragment.salesIQChat?.deptid = id
                    fragment.salesIQChat?.departmentName = name
                    val shouldSync = !requireStatusCheck || fragment.salesIQChat?.status == 6
                    if (shouldSync) {
                        // A chat in status 6 is moved back to status 5 before it is synced
                        if (fragment.salesIQChat?.status == 6) {
                            fragment.salesIQChat?.status = 5
                        }
                        CursorUtility.syncConversation(
                            fragment.salesIQChat
                        )
                    }
                    fragment.checkChatConsentAndCallAddVisitor(
                        fragment.salesIQChat,
                        fragment.salesIQChat?.question,
                        LiveChatUtil.getChatConsentConfig(),
                        isAvailable, message
                    )
                }
            }
            dialog?.dismiss()
        }

        private fun tintDialogButtons(dialog : AlertDialog, fragment: ChatFragment,  it : DialogInterface) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(fragment.context, R.attr.colorAccent))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(fragment.context, R.attr.colorAccent))
        }

        private fun ChatFragment.handleChatTransferResult(resultId: String?, code: Int) {
            lifecycleScope.launch {
            }
        }

        /**
         * Works only while the socket is connected: the transfer request is sent and the bar
         * hidden. Otherwise the tap does nothing.
         */
        private fun ChatFragment.onBotChatTransferAcceptClicked(v: View) {
            if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                ChatTransfer(
                    salesIQChat?.visitorid, salesIQChat?.deptid,
                    salesIQChat?.chid,
                ) { resultId, code -> handleChatTransferResult(resultId, code) }.request()
                chatViewHolder.botChatTransferLayout.visibility = View.GONE
            }
        }

        /**
         * Closing the camera settings dialog is fed back as a cancelled result with code 302.
         */
        private fun handleDialogDismiss(fragment: ChatFragment, di: DialogInterface) {
            fragment.onActivityResult(302, Activity.RESULT_CANCELED, null)
        }

        private fun setDialogButtonColors(dialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(fragment.context, R.attr.colorAccent))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(fragment.context, R.attr.colorAccent))
        }

        private fun setDialogAccentColors(dialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface?) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.fetchAccentColor(fragment.activity))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.fetchAccentColor(fragment.activity))
        }


        /**
         * A grant retries the photo. A denial with rationale shows a toast; a permanent denial
         * shows the settings dialog.
         */
        private fun onCameraPermissionResult(
            fragment: ChatFragment,
            isGranted: Boolean
        ) {
            if (isGranted) {
                fragment.takePicture()
            } else {
                if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    val message: String = fragment.resources.getString(R.string.livechat_permission_camera_denied)
                    MobilistenUtil.showToast(message, Toast.LENGTH_SHORT)
                } else {
                    ManifestPermissionUtil.showAndGetAlertDialog(fragment.activity, 305, fragment.resources.getString(R.string.livechat_permission_camera))
                }
            }
        }

        /**
         * The Context version used by showTextDialog: it colours both buttons and keeps the
         * positive label in its own case.
         */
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
            btnPositive.isAllCaps = false
        }

        /**
         * The unread count from the arguments, written in onCreateView. Being in the companion, it
         * is shared by every instance.
         */
        private var savedIndex: Int? = null
    }
}
