package com.zoho.livechat.android.modules.messages.ui

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.adapters.DepartmentAdapterNoForm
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
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat screen fragment. The state lives in chatId, conversationId and salesIQChat, which
 * initChatView loads before the view is built.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    internal lateinit var chatViewHolder: ChatViewHolder

    lateinit var chatViewModel: ChatViewModel

    protected var chatId: String? = null
    protected var conversationId: String? = null
    internal var salesIQChat: SalesIQChat? = null
    internal var toolbar: Toolbar? = null
    internal var actionBar: ActionBar? = null
    internal var endChatTimer: EndChatTimer? = null
    internal var queueTimer: QueueTimer? = null
    private var handler: Handler? = null
    private var attachmentUri: Uri? = null

    private fun selectDepartmentAndStart(chat: SalesIQChat?, message: String?, respondedMessage: Message.RespondedMessage?) {
        // The chat passed in wins; otherwise the "temp_chid" chat is used, then the
        // "trigger_temp_chid" one. If none exists, nothing below runs.
        salesIQChat = chat ?: LiveChatUtil.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = LiveChatUtil.getChat("trigger_temp_chid")
        }
        salesIQChat?.takeIf { it.isNotNull() }?.let { salesIQChat ->
            salesIQChat.question = message
            val requireChatGDPRConsent = LiveChatUtil.requireChatGDPRConsent()
            // With consent required, the conversation is not written now; a later branch or the
            // consent flow syncs it.
            if (!requireChatGDPRConsent) {
                CursorUtility.syncConversation(this@ChatFragment.salesIQChat)
            }

            // True for status 5 or 6; this flag decides which departments getValidDepartments
            // returns.
            val activeStatus = salesIQChat.status == 6 || salesIQChat.status == 5
            val departments = DepartmentsUtil.getValidDepartments(activeStatus, null)
            val department =
                    if (salesIQChat.deptid.isNotNull() && !salesIQChat.deptid.isNullOrEmpty()) {
                        // Status 6 becomes 5 and is synced before the department lookup, so the
                        // stored row matches what is sent.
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
                            // When consent is required, the chat is persisted here only if its
                            // status is 6, which is first moved to 5.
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
                                onQuestionDialogDismiss(this@ChatFragment, it)
                            }
                            dialog?.show()
                            // Leaves the let without reaching the visitor call below;
                            // onDepartmentSelected continues the flow once a department is tapped,
                            // and cancelling goes to onQuestionDialogDismiss.
                            return@let
                        }
                        else -> {
                            // No department is available: drop a fresh conversation, or mark an existing one as ended
                            if (salesIQChat.status != 5 && salesIQChat.status != 6) {
                                CursorUtility.delete(
                                        activity?.contentResolver, ZohoLDContract.ChatConversation.contenturi, "CHATID=?",
                                        arrayOf(salesIQChat.chid)
                                )
                                // Only the field is cleared; the let parameter of the same name
                                // still refers to the chat for the rest of this block.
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
            checkChatConsentAndCallAddVisitor(salesIQChat, salesIQChat.question, LiveChatUtil.getChatConsentConfig(), department.isAvailable, respondedMessage)
        }
    }

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * A null conversationId makes the next initChatView reload the chat from storage.
     */
    fun clearConversationId() {
        conversationId = null
    }

    override fun doSendMessage(message: String, type: Message.Type?, value: Any?, script: String?) {
        // A responded message is built only if at least one of type, value or script is present;
        // otherwise it is null.
        val respondedMessage = if (type.isNotNull() || value.isNotNull() || script.isNotNull()) Message.RespondedMessage(type, value, script) else null

        salesIQChat?.takeIf { it.isNotNull() }?.let { salesIQChat ->
            if (chatViewHolder.msgEditText.isNotNull()) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            // Status 2 sends the text as a responded message, and status 6 goes through consent or
            // the question path. Any other status only hides the keyboard.
            if (salesIQChat.status == 2) {
                sendRespondedMessage(message, respondedMessage)
            } else if (salesIQChat.status == 6) {
                // The question is sent only after the accept button; cancelling hands the text
                // back to restoreDraftText.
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
                    // Without a policy URL, the plain consent text is shown and no link is added.
                    if (TextUtils.isEmpty(url)) {
                        joinChatLabel?.text = gdprMessage
                    } else {
                        val learnMoreSpannableString = SpannableString("$gdprMessage $learnMore")
                        // The span starts one past the message to skip the joining space, so only
                        // the learn-more text is clickable. For example, a 10-character message
                        // puts it at 11 through the end.
                        learnMoreSpannableString.setSpan(DoSendMessageClickableSpan(url, this), gdprMessage.length + 1, learnMoreSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        learnMoreSpannableString.setSpan(ForegroundColorSpan(ResourceUtil.fetchAccentColor(activity)), gdprMessage.length + 1, learnMoreSpannableString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        joinChatLabel?.text = learnMoreSpannableString
                    }
                    alertDialogBuilder?.setOnCancelListener {
                        restoreDraftText(this@ChatFragment, message, it)
                    }
                    alertDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { dialogInterface, which ->
                        onConfirmSendMessage(this@ChatFragment, message, dialogInterface, which)
                    }
                    alertDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialogInterface, which -> dismissDialog(dialogInterface, which) }
                    val dialog = alertDialogBuilder?.create()
                    dialog?.setOnShowListener { applyDialogButtonColors3(dialog, this@ChatFragment, it) }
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

            // The chat is reloaded off the main thread when either the conversation id or the chat
            // is missing. conversationId is taken from it only when the chat is found.
            if (conversationId.isNull() || salesIQChat.isNull()) {
                salesIQChat = withContext(Dispatchers.IO) {
                    LiveChatUtil.getChat(chatId)
                }
                if (salesIQChat.isNotNull()) {
                    conversationId = salesIQChat?.convID
                }
            }

            // Runs back on the coroutine's dispatcher after the load, so both steps see the
            // refreshed chat.
            initializeChatView()
            doOnResume()
        }

    }

    fun joinProactiveChat() {
        showChatConsentDialog(salesIQChat, LiveChatUtil.getChatConsentConfig())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        applyLocale()

        // The action bar is read only from an AppCompatActivity, and the toolbar only from a
        // ChatActivity; otherwise each stays null.
        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
        toolbar = (activity as? ChatActivity)?.toolbar

        actionBar?.let { actionBar ->
            if (context.isNotNull()) {
                // The context is checked just above, so the let yields the color and the assertion
                // holds.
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
     * Opens the consent policy URL through the listener, tinted with the accent color of the
     * clicked view's context.
     */
    internal inner class DoSendMessageClickableSpan(private val url: String, private val fragment: FormMessageAPIListener) : ClickableSpan() {
        override fun onClick(v: View) {
            fragment.launchBrowserView(url, ResourceUtil.fetchAccentColor(v.context))
        }
    }
}
