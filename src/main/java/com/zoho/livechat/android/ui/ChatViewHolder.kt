package com.zoho.livechat.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R

/** The message list; it tells whether it is scrolling to a row. */
class MessagesRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    val isSmoothScrolling: Boolean get() = layoutManager?.isSmoothScrolling == true
}

/** The views of the chat screen (siq_fragment_chat). */
class ChatViewHolder(view: View) {
    val chatMessagesParentView: View = view.findViewById(R.id.siq_chat_messages_parent)
    val chatRecyclerView: MessagesRecyclerView = view.findViewById(R.id.siq_chat_recyclerview)
    val msgRecyclerView: MessagesRecyclerView get() = chatRecyclerView
    val messageLoadingView: View = view.findViewById(R.id.siq_message_loading)
    val connectedToBanner: TextView = view.findViewById(R.id.siq_connected_to_banner)
    val queueParent: View = view.findViewById(R.id.siq_queue_parent)
    val queuePositionText: TextView = view.findViewById(R.id.siq_queue_position)
    val queueTimerTextView: TextView = view.findViewById(R.id.siq_queue_timer)
    val timerLayout: View = view.findViewById(R.id.siq_timer_layout)
    val timerTextView: TextView = view.findViewById(R.id.siq_timer_text)
    val offlineMessageView: TextView = view.findViewById(R.id.siq_offline_message)
    val botChatTransferLayout: View = view.findViewById(R.id.siq_bot_transfer_layout)
    val botChatTransferTextView: TextView = view.findViewById(R.id.siq_bot_transfer_text)
    val botChatTransferAcceptLayout: View = view.findViewById(R.id.siq_bot_transfer_accept_layout)
    val botChatTransferAcceptTextView: TextView = view.findViewById(R.id.siq_bot_transfer_accept_text)
    val reopenGroup: View = view.findViewById(R.id.siq_reopen_group)
    val reopenChatButtonText: TextView = view.findViewById(R.id.siq_reopen_button)
    val bottomLayout: View = view.findViewById(R.id.siq_bottom_layout)
    val separatorView: View = view.findViewById(R.id.siq_separator)
    val inputParentLayout: View = view.findViewById(R.id.siq_input_parent)
    val actionLayout: View = view.findViewById(R.id.siq_action_layout)
    val actionButton: ImageView = view.findViewById(R.id.siq_action_button)
    val msgEditText: EditText = view.findViewById(R.id.siq_msg_edittext)
    val sendLayout: View = view.findViewById(R.id.siq_send_layout)
    val sendButton: ImageView = view.findViewById(R.id.siq_send_button)
    val recordAudioParentView: View = view.findViewById(R.id.siq_record_parent)
    val recordCancelLayout: View = view.findViewById(R.id.siq_record_cancel_layout)
    val recordTimeView: TextView = view.findViewById(R.id.siq_record_time)
    val recordAudioAnimView: View = view.findViewById(R.id.siq_record_anim)
    val recordButtonIcon: ImageView = view.findViewById(R.id.siq_record_icon)
    val advertiseBadgeParent: View = view.findViewById(R.id.siq_advertise_parent)
    val advertiseBadgeLayout: View = view.findViewById(R.id.siq_advertise_layout)
    private val noInternetLayout: View = view.findViewById(R.id.siq_no_internet)

    fun getNoInternetLayout() = noInternetLayout

    fun setConnectedToBannerTextWithPickedUpUserName(name: String) {
        connectedToBanner.text = connectedToBanner.context.getString(R.string.livechat_messages_connected_to, name)
    }
}
