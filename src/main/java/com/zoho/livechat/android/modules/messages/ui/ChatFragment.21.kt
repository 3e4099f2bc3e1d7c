package com.zoho.livechat.android.modules.messages.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.ReOpen
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.operation.SalesIQApplicationManager
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.ChatWaitingTimer
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.fragments.PrechatFormFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.AudioPlayer
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.RequestLogUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ChatFragment class is responsible for handling the chat interface of the application.
 *
 * This class implements multiple interfaces to handle user interactions, network changes, and message events.
 */
class ChatFragment : BaseFragment(),
    View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    companion object

    internal lateinit var chatViewHolder: ChatViewHolder
    private var handler: Handler? = null
    internal var salesIQChat: SalesIQChat? = null
    internal var endChatTimer: EndChatTimer? = null
    internal var queueTimer: QueueTimer? = null
    internal var chatWaitingTimer: ChatWaitingTimer? = null
    private var recordStartTime: Long = 0

    /**
     * Handles the onImageClick event.
     *
     * @param imageView The view that was clicked.
     * @param message The message associated with the view.
     */
    override fun onImageClick(imageView: ImageView, message: Message) {
        try {
            LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            var mFragment: Fragment = ImageViewerFragment()
        val bundle =  Bundle()
            bundle.putString("chat_id", salesIQChat?.chid)
            bundle.putString("message_id", message.id)
            bundle.putLong("time", message.serverTime)
        // A sender id starting with "$" is shown under the localized "you" label. Any other sender
        // uses its HTML-unescaped display name with smiley spans applied, flattened back to plain
        // text.
        if(message.sender != null && message.sender!!.startsWith("$") && isNotNull(context)){
            val senderName: String? = context?.resources?.getString(R.string.livechat_messages_you)
            senderName?.let { bundle.putString("display_name", it) }
        } else {
            val senderName = SmileyParser.getInstance().addSmileySpans(LiveChatUtil.unescapeHtml(message.displayName)).toString()
            bundle.putString("display_name", senderName)
        }
            if(message.attachment?.fileName != null) bundle.putString("file_name",message.attachment?.fileName)
            mFragment.arguments = bundle
            if (isNotNull(activity)) {
                @Suppress("DEPRECATION")
                activity?.supportFragmentManager?.beginTransaction()
                    ?.setReorderingAllowed(true)
                    ?.add(R.id.siq_articles_framelayout, mFragment, ImageViewerFragment::class.java.name)
                    ?.addToBackStack(ImageViewerFragment::class.java.name)
                    ?.commit()
            }
        } catch (e: Exception) {
            // Any failure while building or committing the viewer is logged instead of thrown.
            LiveChatUtil.log(e)
        }
    }

    override fun onInlineForm() {
        var mFragment: Fragment = PrechatFormFragment()
        val bundle =  Bundle()
        bundle.putString("chid", salesIQChat?.chid)
        mFragment.arguments = bundle
        if (activity != null) {
            @Suppress("DEPRECATION")
            activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.siq_articles_framelayout, mFragment, PrechatFormFragment::class.java.name)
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
        // Both branches of this check need a non-null salesIQChat, so the non-null assertion on
        // chid below cannot fail here. Status 7 also marks the sync as an ended chat.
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
        // Only text and question messages are copied. The clip uses the message text as both its
        // label and its content.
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
     * @param isinternetconnected A boolean indicating whether the device is connected to the internet.
     */
    override fun onNetworkChange(isinternetconnected: Boolean) {
    }

    /**
     * Handles the onOptionsItemSelected event.
     *
     * @param item The menu item that was selected.
     * @return A boolean indicating whether the item selection was handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            if (isNotNull(activity)) {
                activity?.onBackPressed()
            }
            return true
        } else if (id == R.id.share_image) {
            // The share item is consumed here without any further action.
            return true
        } else if (id == 2) {
            if (salesIQChat == null) {
                // The chat is resolved lazily from the arguments when it is not loaded yet, with
                // the conversation id taking precedence over the chat id.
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
        super.onPause()
        LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
        // Marks the chat UI as no longer live, and the timers are cancelled so their callbacks
        // stop firing while paused.
        DeviceConfig.setChatUILive(false, "temp_chid")
        chatWaitingTimer?.cancel()
        endChatTimer?.cancel()
        queueTimer?.cancel()

        // The unsent draft is saved on every pause.
        saveDraftMessage()
        AudioPlayer.closeMediaPlayer()
    }

    /**
     * Handles the onQueueFinish event.
     */
    override fun onQueueFinish() {
        chatViewHolder.queueTimerTextView.text = resources.getString(R.string.livechat_chat_queue_banner_calculating)
        // Restarts the queue clock from the current server time and persists it before the timer
        // is rebuilt.
        salesIQChat?.queueStartTime = LDChatConfig.getServerTime().toLong()
        CursorUtility.syncConversation(salesIQChat)
        // After a 2 second delay the timer task runs on a background thread, so the UI update is
        // posted to the main thread. It is skipped if the activity or chat is gone by then.
        Timer().schedule(object: TimerTask() {
            override fun run() {
                if (isNotNull(activity) && isNotNull(salesIQChat)) {
                    activity?.runOnUiThread { updateQueueProgress() }
                }
            }

            private fun updateQueueProgress() {
                val queueStartTime = salesIQChat!!.queueStartTime
                // The expected wait is the queue position multiplied by queueEndTime.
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
        // The time arrives in milliseconds and is broken into two-digit parts, with seconds shown
        // only when there are no hours. The unit label follows the largest non-zero part. For
        // example, 3,725,000 ms gives "01:02 h", 65,000 ms gives "01:05 m" and 5,000 ms gives "05
        // s".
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
        val applicationContext : Context? = (ZohoLiveChat.getApplicationManager() as SalesIQApplicationManager?)?.application?.applicationContext
        remainTime = when {
            hours != 0L -> remainTime+ " "+applicationContext?.getString(R.string.time_unit_hour_h)
            minutes != 0L -> remainTime+ " "+applicationContext?.getString(R.string.time_unit_minute_m)
            seconds != 0L -> remainTime+ " "+applicationContext?.getString(R.string.time_unit_second_s)
            else -> remainTime
        }
        val spannableString = SpannableStringBuilder()
        // Under one second remaining, every part is zero and the string stays empty, so the banner
        // keeps its previous text.
        if (Integer.valueOf(remainTime.length) > 0) {
            spannableString.append(chatViewHolder.timerLayout.context.resources.getString(R.string.livechat_chat_queue_banner_timeremaining, remainTime))
            // The bold span starts at the first place the time text appears in the formatted
            // banner string.
            val start = spannableString.toString().indexOf(remainTime)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), start, start+remainTime.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // This colour span covers the last remainTime.length characters, so it lands on the
            // time only when the resource puts the placeholder at the end.
            spannableString.setSpan(ForegroundColorSpan(ResourceUtil.getColorAttribute(chatViewHolder.timerLayout.context, R.attr.siq_chat_queuebanner_subtitle_textcolor)),spannableString.length - remainTime.length,spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            chatViewHolder.queueTimerTextView.text = spannableString
            chatViewHolder.queueTimerTextView.setTextColor(ResourceUtil.getColorAttribute(chatViewHolder.queueTimerTextView.context, R.attr.siq_chat_queuebanner_subtitle_textcolor))
        }
    }

    override fun onReopenClick(chatId: String, message:String, questionId:String) {
        val reOpen = ReOpen(
            message, salesIQChat?.visitorid, questionId,salesIQChat?.chid
        ) { message, code -> onChatError(this@ChatFragment, message, code) }
        reOpen.request()
    }

    override fun onRequestLog() {
        try {
            lifecycleScope.launch(Dispatchers.IO) {
                // A request log is built and uploaded only when the chat status is 2. The log
                // string is built on the IO dispatcher, and the upload call switches back to the
                // main thread.
                if (isNotNull(salesIQChat) && salesIQChat?.status == 2) {
                    val message = RequestLogUtil.requestlogstring()
                    withContext(Dispatchers.Main.immediate){
                        uploadRequestLog(this@ChatFragment,message)
                    }
                }
            }
        } catch(e : Throwable) {
            LiveChatUtil.log(e)
        }

    }
}
