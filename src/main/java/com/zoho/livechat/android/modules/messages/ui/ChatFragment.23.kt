package com.zoho.livechat.android.modules.messages.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.PredictMessageStatus
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.unEscapeHtml

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener,
    MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    companion object

    private var inputText = ""
    internal var actionBar: ActionBar? = null
    private var handler: Handler? = null
    internal var queueTimer: QueueTimer? = null

    lateinit var chatViewModel: ChatViewModel

    internal lateinit var chatViewHolder: ChatViewHolder

    private var recordAudioHandler: RecordAudioHandler? = null
    private var recordStartTime: Long = 0
    //Record options
    private var recordDurationSeconds: Int = 0
    private val chatWaitTimeoutSeconds: Int

    private var isChatEnded = false

    internal var layoutManager: LinearLayoutManager? = null

    internal var salesIQChat: SalesIQChat? = null
    private var isPendingQuestionSent = false

    /**
     * Splits elapsed milliseconds into hours (wrapping at 24), minutes and seconds. For example,
     * 65,000 ms gives "01:05", and 3,725,000 ms gives "01:02", because seconds are dropped once
     * hours are shown. Zero gives an empty string.
     */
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
     * Title priority: a closed chat's question, then the waiting-details text, then the waiting
     * message, then the attender name, then the configured title, then the default.
     */
    fun setTitle() {
        if (salesIQChat?.status == 3 || salesIQChat?.status == 4) {
            val spannableTitle = SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(salesIQChat?.question))
            // When a visit id is present, the title is prefixed as "#<visitid> | ".
            val title = if (salesIQChat?.visitid.isNotNull() && salesIQChat?.visitid?.isNotEmpty() == true) {
                "#" + salesIQChat?.visitid + " | " + spannableTitle
            } else {
                spannableTitle.toString()
            }
            actionBar?.title = title
        } else if (LiveChatUtil.isFormContextStarted() && salesIQChat.isNotNull() && ((salesIQChat?.status == 5 || salesIQChat?.status == 1) && (salesIQChat?.chid == "temp_chid" || salesIQChat?.chid == "trigger_temp_chid" || ((salesIQChat?.chid.equals(DeviceConfig.getPreferences()?.getString("proactive_chid", ""), true)) && LiveChatUtil.isProActiveFormContextStarted())))) {
            actionBar?.setTitle(R.string.livechat_conversation_subtitle_waiting_details)
        } else if (salesIQChat.isNotNull() && ((salesIQChat?.status == 1 || salesIQChat?.status == 5) && ((salesIQChat?.attenderEmail == null || salesIQChat?.attenderEmail?.isNotNull() == true && salesIQChat?.attenderEmail?.isEmpty() == true) && (salesIQChat?.chid != "temp_chid" && salesIQChat?.chid != "trigger_temp_chid")))) {
            actionBar?.title = chatViewModel.getStatusMessage(chatId = salesIQChat?.chid, type = GetFlowMessageUseCase.Type.WaitingMessage)
        } else if (salesIQChat.isNotNull() && salesIQChat?.attenderName?.isNotEmpty() == true) {
            actionBar?.title = SmileyParser.getInstance().addSmileySpans(salesIQChat?.attenderName?.unEscapeHtml())
        } else if (ZohoLiveChat.Chat.getTitle().isNotNull()) {
            actionBar?.title = ZohoLiveChat.Chat.getTitle()
        } else {
            actionBar?.setTitle(R.string.livechat_messages_title)
        }
    }

    fun shareScreenshot() {
        try {
            if (SystemUtil.istakescreenshot) {
                if (SystemUtil.screenurl.isNotNull()) {
                    // The flag is cleared before the file work, so a failure below is logged and
                    // not retried.
                    SystemUtil.istakescreenshot = false
                    val imageName = SystemUtil.screenurl.getName()
                    val file = ImageUtils.putImageInSdcard(SystemUtil.screenurl,imageName)
                    sendAttachment(null,file,"image/jpg",file.length(),imageName)
                    SystemUtil.screenurl = null
                }
            }
        } catch (e: java.lang.Exception) {
            LiveChatUtil.log(e)
        }

    }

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
            // Sorting newest-first and taking the last element picks the oldest message, whose
            // serverTime becomes the start point for loading earlier history. Null serverTime
            // sorts last here, so a message without one is picked and top sync is then skipped.
            val lastMessage = messages?.sortedByDescending { it.serverTime }?.lastOrNull()
            // Syncing starts only when the last adapter item is visible. With an empty list,
            // findLastVisibleItemPosition returns -1, which equals itemCount - 1, so this still
            // passes.
            if ((chatViewModel.messagesSyncDataStateFlow.value.moreDataAvailable) && (salesIQChat?.visitorid.isNotNull() || salesIQChat?.status == 7) && lastVisiblePosition == itemCount - 1) {
                // A sequenceId of -1 (or none) still allows a top sync. A sequenceId of 0 or 1
                // stops it.
                val shouldSyncTopMessages =
                    chatViewModel.syncedMessageDataStateFlow.value.isTopSyncCompleted == false && lastMessage?.serverTime.isNotNull() && ((lastMessage?.sequenceId ?: -1L) == -1L || (lastMessage?.sequenceId ?: -1L) > 1L)
                // Pending messages are requested at most once per fragment, because the flag is
                // set right after the first call.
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
     * Every message, whatever its content, refreshes the bottom view on the main thread.
     */
    private inner class PendingActionHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    /**
     * Polls every 3 s on the main thread and keeps rescheduling itself even while there is no
     * chat. A request is sent only when the trimmed input differs from the last sent text,
     * ignoring case.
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
            // One tick runs every 100 ms and adds one to the counter, so a limit of 600 is reached
            // after about 60 s. Ticks continue only while isChatEnded is true.
            if (recordDurationSeconds <= chatWaitTimeoutSeconds && isChatEnded) {
                // UTC keeps the local zone offset out of a formatted elapsed duration. For
                // example, 65,000 ms shows as "1:05.00". With no hour field, minutes wrap after
                // 59.
                val timeZone = TimeZone.getTimeZone("UTC")
                val simpleDateFormat = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                simpleDateFormat.timeZone = timeZone
                val timeStr = simpleDateFormat.format(Date(System.currentTimeMillis() - recordStartTime))
                chatViewHolder.recordTimeView.text = timeStr
                recordDurationSeconds++
                recordAudioHandler?.sendEmptyMessageDelayed(0, 100)
            }
            // A synthetic ACTION_UP on sendLayout ends the recording as if the finger had been
            // lifted.
            if (recordDurationSeconds >= chatWaitTimeoutSeconds) {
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
}
