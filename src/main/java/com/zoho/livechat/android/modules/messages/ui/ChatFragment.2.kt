package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.View
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.GetAppStatus
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SalesIQConstants
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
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
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    lateinit var chatViewModel: ChatViewModel

    private var salesIQChat: SalesIQChat? = null

    private var handler: Handler? = null
    private var predictHandler: Handler? = null
    private var endChatTimer: EndChatTimer? = null
    private var queueTimer: QueueTimer? = null
    private var audioRecorder: WavAudioRecorder? = null
    private var recordAudioHandler: RecordAudioHandler? = null

    private lateinit var chatViewHolder: ChatViewHolder

    /**
     * Handler on the main looper that updates the bottom views for pending actions.
     */
    private inner class PendingActionHandler : Handler(Looper.getMainLooper()){
        /**
         * Every message, whatever its what field, just refreshes the bottom views on the main
         * thread.
         */
        override fun handleMessage(msg: android.os.Message) {
            handleBottomView()
        }
    }

    private suspend fun initializeChatView() {
        handler = PendingActionHandler()
        predictHandler = PredictHandler()

        recordAudioHandler = RecordAudioHandler()

        if(chatViewHolder.bottomLayout.isNotNull()){
            // The separator is hidden for the dark theme and shown for every other theme.
            if (ResourceUtil.getThemeName(chatViewHolder.bottomLayout.context).equals("DARK", ignoreCase = true)){
                chatViewHolder.separatorView.visibility = View.GONE
            } else {
                chatViewHolder.separatorView.visibility = View.VISIBLE
            }
        }

        if (!salesIQChat.isNotNull()) {
            chatViewHolder.messageLoadingView.visibility = View.GONE
            chatViewHolder.chatMessagesParentView.visibility = View.VISIBLE
            val question = prefillQuestion()
            refreshChatUI()

            if (salesIQChat == null || (salesIQChat?.status != 2 && salesIQChat?.status != 7)) {
                if (SalesIQCache.canShowOfflineMessage() && !LiveChatUtil.isConversationEnabled() && !LiveChatUtil.isArticlesEnabled()) {
                    GetAppStatus(LiveChatUtil.getAppID()).start()
                }
            }
            val salesIQForm = SalesIQCache.getSalesIQForm()
            val salesIQFormMessage = SalesIQCache.getCurrentSalesIQFormMessage()
            // True when neither a form nor a form message is cached, or when either one has a
            // single department; only then can the question skip the form path.
            val hasOnlySingleDepartment = (salesIQFormMessage == null && salesIQForm == null) ||
                    LiveChatUtil.hasOnlySingleDepartment(salesIQFormMessage) ||
                    LiveChatUtil.hasOnlySingleDepartment(salesIQForm)

            if (question.isNotNull()) {
                // A question from prefillQuestion is sent only if the "question" argument is also
                // present.
                val currentQuestion = arguments?.getString("question", null)
                if (currentQuestion.isNotNull()) {
                    // With GDPR consent required, nothing is sent here; onConsentClick sends the
                    // question after consent, using the same form-or-text routing as below.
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
            if (salesIQChat.isNotNull() && salesIQChat?.visitorid == null) {
                chatViewModel.loadDraftIntoConversation()
            }
            // This branch is reached only for status 1, 5 or 6, so salesIQChat is non-null here.
            val question = chatViewModel.getQuestion(salesIQChat!!.chid)
            if (salesIQChat?.visitorid == null && question.isNotNull() && question?.status != Message.Status.Failure) {
                if (!LiveChatUtil.isFormContextStarted()) {
                    val departmentEntity = DepartmentsUtil.getDepartmentEntity(salesIQChat?.deptid)
                    // An unavailable department with a waiting time above zero leaves the chat as
                    // missed instead of joining or sending.
                    if ((!departmentEntity.isAvailable && LiveChatUtil.getEmbedWaitingTime() > 0)) {
                        leaveChatAsMissed(salesIQChat!!.chid)
                    } else if (salesIQChat?.chid.isNotNull() && !"temp_chid".equals(salesIQChat?.chid, ignoreCase = true) && !"trigger_temp_chid".equals(salesIQChat?.chid, ignoreCase = true)) {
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
                // Reached when a visitor ID exists, no question is stored, or the stored question
                // failed.
                if (arguments?.getString("question").isNotNull()) {
                    if (salesIQChat?.chid != null) {
                        val message = createMessage(salesIQChat, requireArguments().getString("question"), type = Message.Type.Question)
                        sendQuestionWithConsent(salesIQChat, message, true)
                    }
                } else if (salesIQChat.isNotNull()) {
                    if (salesIQChat!!.visitorid.isNull()) prefillQuestion()
                }
            }
        } else if (salesIQChat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
            showChatConsentDialog(salesIQChat, LiveChatUtil.getChatConsentConfig())
        } else if (salesIQChat?.status == 2) {
            if (LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
                LDChatConfig.connectToWMS()
            }
            // The non-null assertions below rely on this check of both chid and visitorid.
            takeIf { salesIQChat?.chid.isNotNull() && salesIQChat?.visitorid.isNotNull() }?.apply {
                chatViewModel.join(salesIQChat?.chid!!, salesIQChat?.visitorid!!)
            }
        }

        // Without a chat, the current chat ID is set to the "temp_chid" placeholder and the PKID
        // is left unchanged.
        if (salesIQChat.isNotNull()) {
            LiveChatUtil.setCurrentChatPKID(salesIQChat?.pkid)
            LiveChatUtil.setCurrentChatID(salesIQChat?.chid)
        } else {
            LiveChatUtil.setCurrentChatID("temp_chid")
        }
    }

    private fun onQuestionDialogDismiss(di: DialogInterface) {
        setMessageText(chatViewHolder.msgEditText, salesIQChat?.question)
        // Status 6 keeps the chat and only clears its question; any other status deletes the
        // stored conversation row by CHATID and drops the chat reference.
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
     * Consent is saved before the question is sent.
     */
    private fun onConsentClick(hasOnlySingleDepartment: Boolean, question: String?, di: DialogInterface, id: Int) {
        saveGdprConsent()
        if (LiveChatUtil.isFormEnabled() && !hasOnlySingleDepartment) {
            sendEnteredMessage(question)
        } else {
            sendTextMessage(question)
        }
    }

    private fun handleChatError(chatId: String?, errorCode: Int) {
        if (salesIQChat.isNotNull()) {
            // Errors for other chat IDs are ignored. Only INVALID_CONVERSATION_ID deletes the
            // stored conversation, but the dialog is shown for every error code.
            if (salesIQChat?.chid.equals(chatId)) {
                if (errorCode == SalesIQConstants.Error.Codes.INVALID_CONVERSATION_ID.code) {
                    CursorUtility.deleteConversation(
                        ZohoLiveChat.getApplicationManager()?.application?.contentResolver, LiveChatUtil.getString(salesIQChat?.visitorid), chatId, true, false
                    )
                }
                // The dialog is always shown on the UI thread.
                activity?.runOnUiThread(
                    { showConversationDeletedDialog(errorCode, this) }
                )
            }
        }
    }

    /**
     * The dialog is dismissed before the question is put back into the input field.
     */
    private fun onDialogButtonClick(question: String?, di: DialogInterface, id: Int) {
        di.dismiss()
        setMessageText(chatViewHolder.msgEditText, question)
    }
}
