package com.zoho.livechat.android.modules.messages.ui

import android.net.Uri
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.api.ChatTransfer
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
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
import java.text.DecimalFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatFragment :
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

    internal lateinit var chatViewHolder: ChatViewHolder
    private lateinit var showBannerAnimation: Lazy<Animation>
    private lateinit var hideBannerAnimation: Lazy<Animation>

    private var isConnectedBannerShown: Boolean = false
    internal var salesIQChat: SalesIQChat? = null

    private var attachmentUri: Uri? = null

    private var handler: Handler? = null
    private var recordStartTime = 0L
    private var recordDurationSeconds = 0
    internal var endChatTimer: EndChatTimer? = null
    internal var queueTimer: QueueTimer? = null
    internal var chatWaitingTimer: ChatWaitingTimer? = null

    private var canHandOff = false
    private var chatVisitorId: String? = null
    private var chatStatusText: String? = null

    companion object {
        private fun ChatFragment.handleChatTransferResult(resultId: String?, code: Int) {
            lifecycleScope.launch {
            }
        }

        private fun ChatFragment.onBotChatTransferAcceptClicked(v: View) {
            // The transfer is requested only while connected; otherwise the click does nothing and
            // the layout stays visible.
            if (LiveChatAdapter.getStatus() == LiveChatAdapter.Status.CONNECTED) {
                ChatTransfer(
                    salesIQChat?.visitorid, salesIQChat?.deptid,
                    salesIQChat?.chid,
                ) { resultId, code -> handleChatTransferResult(resultId, code) }.request()
                // The layout is hidden as soon as the request is sent, without waiting for its
                // result.
                chatViewHolder.botChatTransferLayout.visibility = View.GONE
            }
        }
    }

    internal fun setConnectedToBannerVisibility(
        shouldShow: Boolean = false,
        pickedUserName: String? = null,
    ) {
        // While the banner is showing, a call only swaps its name text; the flag is set before the
        // delays, so no second show-and-hide coroutine starts.
        if (!isConnectedBannerShown) {
            if (shouldShow) {
                lifecycleScope.launch {
                    with(chatViewHolder.connectedToBanner) {
                        // A non-null pickedUserName wins over attenderName; if both are null the
                        // banner keeps its current text.
                        pickedUserName?.let {
                            chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
                        } ?: salesIQChat?.attenderName?.let {
                            chatViewHolder.setConnectedToBannerTextWithPickedUpUserName(it)
                        }
                        isConnectedBannerShown = true
                        visibility = View.VISIBLE
                        showBannerAnimation.value?.let {
                            startAnimation(it)
                        }
                        // The banner stays 4000 ms, then the 300 ms wait lets the hide animation
                        // play before it goes GONE and the flag allows another showing.
                        delay(4000)
                        hideBannerAnimation.value?.let {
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

    internal fun updateQueueLayout() {
        salesIQChat?.let {
            if (it.canShowQueueLayout()) {
                chatViewHolder.queueParent.visibility = View.VISIBLE
                // Pads to two digits: position 3 shows "03", 12 shows "12".
                chatViewHolder.queuePositionText.text = DecimalFormat("00")
                    .format(LiveChatUtil.getLong(it.queuePosition))
                // The timer needs all three values positive. Its total is queuePosition ×
                // queueEndTime, computed as a Long so a large product cannot overflow Int first;
                // e.g. 3 × 60 = 180.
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
        // Runs on every branch, so the options menu is rebuilt whatever the queue state.
        activity?.invalidateOptionsMenu()
    }

    private fun resetRecordingTimer() {
        recordStartTime = 0
        recordDurationSeconds = 0
        chatViewHolder.recordTimeView.text = ""
    }

    internal fun startEndChatTimer(conversationStartTime: Long, timeout: Int) {
        // A zero or negative remaining time starts nothing and leaves any running endChatTimer as
        // it is.
        LiveChatUtil.getTimeRemaining(conversationStartTime, timeout)
            .takeIf { it > 0 }
            ?.let {
                // The old timer is cancelled so two never tick at once.
                endChatTimer?.cancel()
                // The remaining time is multiplied by 1000 for milliseconds, ticking every 1000
                // ms; e.g. 90 becomes 90000.
                endChatTimer = EndChatTimer(
                    (LiveChatUtil.getTimeRemaining(conversationStartTime, timeout) * 1000).toLong(),
                    1000,
                )
                endChatTimer?.addListener(this)
                endChatTimer?.start()
            }
    }

    private fun resetRecordingLayout() {
        updateSendButton(false)
        chatViewHolder.recordCancelLayout.x = 0f
        chatViewHolder.recordCancelLayout.alpha = 1f
        chatViewHolder.recordAudioParentView.visibility = View.GONE
        chatViewHolder.inputParentLayout.visibility = View.VISIBLE
        // Duration 0 snaps the scale back with no visible animation.
        chatViewHolder.recordAudioAnimView.animate().scaleX(1f).setDuration(0).start()
        chatViewHolder.recordAudioAnimView.animate().scaleY(1f).setDuration(0).start()
    }

    internal fun updateBotHandOff(msgs: List<Message>) {
        // Reset on every call so hand-off holds only while the newest message qualifies;
        // chatStatusText and chatVisitorId are not reset and keep earlier values.
        canHandOff = false
        if (salesIQChat?.status == 2) {
            if (salesIQChat?.isBotAttender() == true) {
                // Only the first message in the list is checked.
                with(msgs.firstOrNull()) {
                    if (this != null && this.isTyping() == null && isBot() && this.meta?.canHandOff == true) {
                        canHandOff = true
                        meta?.handOffConfiguration?.let {
                            chatStatusText = it.text
                            chatVisitorId = it.acknowledgement
                        }
                    }
                }
            }
        }
        if (!DeviceConfig.isConnectedToInternet()) {
            chatViewHolder.getnoInternetLayout().visibility = View.VISIBLE
        } else {
            chatViewHolder.getnoInternetLayout().visibility = View.GONE
        }
        // The transfer prompt is hidden while offline even when hand-off is allowed.
        if (!canHandOff || !DeviceConfig.isConnectedToInternet()) {
            chatViewHolder.botChatTransferLayout.visibility = View.GONE
        } else {
            chatViewHolder.botChatTransferLayout.visibility = View.VISIBLE
            // Null or empty values leave the view's current text in place.
            if (!chatStatusText.isNullOrEmpty()) {
                chatViewHolder.botChatTransferTextView.text = chatStatusText
            }
            if (!chatVisitorId.isNullOrEmpty()) {
                chatViewHolder.botChatTransferAcceptTextView.text = chatVisitorId
            }
            // Reassigned on each call, replacing the previous listener.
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

    private fun saveDraftMessage() {
        // A draft is kept only when a chat exists, its status is not 4 and GDPR consent is not
        // required.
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
}
