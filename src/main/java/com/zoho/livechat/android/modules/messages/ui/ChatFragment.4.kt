package com.zoho.livechat.android.modules.messages.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.JoinProActiveChat
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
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
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatFragment() : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener,
	EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
	ChatWaitingTimerListener {

	private var conversationId: String? = null
	private lateinit var chatViewHolder: ChatViewHolder

	private var layoutManager: LinearLayoutManager? = null
	private var messagesAdapter: MessagesAdapter? = null

	private var salesIQChat: SalesIQChat? = null
	private var handler: Handler? = null
	private var endChatTimer: EndChatTimer? = null
	private var queueTimer: QueueTimer? = null

	private var recordStartTime: Long = 0
	private var wavAudioRecorder: WavAudioRecorder? = null

	private var chatId: String? = null

	@SuppressLint("NotifyDataSetChanged")
	private fun loadMessagesToAdapter(
		messages: List<Message>,
		updateWithDiffUtil: Boolean = true
	) {
		messagesAdapter?.let {
			// Reassign only when the adapter has no chat or holds one with another chid, and never
			// replace it with null.
			if (!(it.salesIQChat != null && salesIQChat?.chid == it.salesIQChat?.chid)) {
				if (salesIQChat != null) {
					it.salesIQChat = salesIQChat
				}
			}
			// Read before the data changes, since the update shifts item positions.
			val isScrolledToTop = layoutManager?.findFirstVisibleItemPosition() == 0
			val data = messages.toMutableList<Message?>()
			salesIQChat.let { chat ->
				if (chat == null || chat.status == 1 || chat.status == 6 || chat.status == 5) {
					if (ConversationsUtil.currentTriggerWaitingChat?.botId != null || ConversationsUtil.getGlobalTriggerWaitingChat()?.botId != null) {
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

					// The top loading row is added when older messages remain unsynced and
					// sequenceId 1 is not yet loaded; sequenceIds [5, 3, 1] end with 1 and add
					// none, while an empty list always adds one.
					if ((syncedData.isTopSyncCompleted == false) && (messages.sortedByDescending { message -> message.sequenceId }.lastOrNull()?.sequenceId != 1L)) {
						data.add(null)
					}
					if (!syncedData.isBottomSyncCompleted) {
						// Index 0 is the end where the bottom loading row and the waiting bot
						// message go, opposite the top loading row appended last.
						data.add(0, null)
					}
				}
			}
			// Saved before the update so that a list sitting at position 0 stays there instead of
			// jumping when rows are inserted.
			val recyclerViewState =
				chatViewHolder.chatRecyclerView.layoutManager?.onSaveInstanceState()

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
			// The count includes null loading rows and the waiting bot message, so an empty count
			// means nothing at all is shown.
			if (chatId != "temp_chid" && it.getItemCount() == 0) {
				chatViewHolder.messageLoadingView.visibility = View.VISIBLE
				chatViewHolder.chatMessagesParentView.visibility = View.GONE
				// The early return skips the calls at the end, so they are repeated here.
				handleBottomView()
				updateBotHandOff(messages)
				return
			} else {
				chatViewHolder.messageLoadingView.visibility = View.GONE
				chatViewHolder.chatMessagesParentView.visibility = View.VISIBLE
			}
		}
		// Also reached when there is no adapter yet.
		handleBottomView()
		updateBotHandOff(messages)
	}

	private fun showFileSizeLimitExceededDialog(positiveButtonOnClickListener: DialogInterface.OnClickListener? = null) {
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
		// The argument wins; the visitor's question is used only when the argument is absent or
		// null.
		val question = arguments?.getString("question", null) ?: ZohoLiveChat.Visitor.getQuestion()
		if (question != null) {
			setMessageText(chatViewHolder.msgEditText, question)
		}
		return question
	}

	private suspend fun loadTriggeredChat() {
		// The lookup runs on the IO dispatcher; the fields below are set back on the calling
		// context.
		withContext(Dispatchers.IO) {
			salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
		}
		// Without a stored triggered chat nothing is refreshed.
		salesIQChat?.let {
			messagesAdapter?.salesIQChat = salesIQChat
			conversationId = salesIQChat?.convID
			chatId = salesIQChat?.chid
			chatViewModel.setAndRefreshCurrentConversationData(null, "trigger_temp_chid")
			doOnResume()
		}
	}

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
		// The message view exists only after show() builds the dialog content, so the font is
		// applied here.
		val messageView = alert?.findViewById<TextView>(android.R.id.message)
		messageView?.typeface = DeviceConfig.getRegularFont()
	}

	private fun sendQuestionWithConsent(chat: SalesIQChat?, question: Message?, insertMessage: Boolean) {
		if (LiveChatUtil.requireChatGDPRConsent()) {
			// Consent is saved and the chat started only when the visitor confirms.
			askGdprConsentPopUp(question?.message) { _, _ ->
				saveGdprConsent()
				handleChatStart(chat, question, insertMessage)
			}
		} else {
			handleChatStart(chat, question, insertMessage)
		}
	}

	private fun joinProActiveChat(chat: SalesIQChat?) {
		// Without a department id nothing is joined.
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
}
