package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.comm.SendFormMessageAPI
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.constants.SystemUtil
import com.zoho.livechat.android.models.SalesIQAttachmentDialog
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.parser.SmileyParser
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.adapters.AttachmentDialogAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Chat screen fragment. It handles attachment picking, sending text, bot card image taps, campaign
 * suggestion replies, the back press and the options menu for the chat held in salesIQChat.
 */
class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener,
    ChatWaitingTimerListener {
    internal lateinit var chatViewHolder: ChatViewHolder
    lateinit var chatViewModel: ChatViewModel

    internal var messagesAdapter: MessagesAdapter? = null

    internal var salesIQChat: SalesIQChat? = null
    private var actionBar: ActionBar? = null
    private var handler: Handler? = null
    internal var endChatTimer: EndChatTimer? = null
    private var attachmentUri: Uri? = null
    /**
     * Set once when the fragment is constructed, not when a recording starts.
     */
    private var recordStartTime: Long = Date().time
    private var attachmentDialog: AlertDialog? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is handled in a coroutine tied to the fragment's lifecycle, so it is
        // cancelled if the fragment is destroyed first.
        lifecycleScope.launch {
            handleActivityResult(requestCode, resultCode, this@ChatFragment, data)
        }
    }

    /**
     * Always returns false, so the back press still goes on to the default handling after this
     * cleanup.
     */
    override fun onBackPressed(): Boolean {
        try {
            LiveChatUtil.removeCurrentChatPKID()
            LiveChatUtil.triggerChatListener("CHATVIEW_CLOSE", salesIQChat)
            // For a chat with status 4, neither the unread count nor the badge is touched.
            if (isNotNull(salesIQChat) && salesIQChat?.status != 4) {
                // While GDPR consent is still required, the stored unread count is left as it is.
                // The badge is refreshed either way.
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
        // The bubble refresh is posted to the application manager's handler, so it runs after this
        // method returns.
        if (isNotNull(ZohoLiveChat.getApplicationManager())) {
            ZohoLiveChat.getApplicationManager()?.handler?.post { refreshChatBubble() }
        }
        return false
    }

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

            // The chat is found in this order: the proactive_chid chat, only while a proactive
            // form context is started; then "temp_chid"; then "trigger_temp_chid". This chat can
            // differ from salesIQChat, which was used to build the message.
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
            // The form API is only started when the new message has an id, because the id is
            // passed to it. Otherwise the message stays in the list in Sending state.
            if (newUserMsg != null && newUserMsg.id != null) {
                // The selection goes as the string "true" or "false".
                sendFormMessageAPI = SendFormMessageAPI(chat, LiveChatUtil.getAVUID(), selection.toString(), newUserMsg.id!!)
            }
            if (sendFormMessageAPI != null) {
                sendFormMessageAPI.setFormMessageAPIListener(this)
                sendFormMessageAPI.start()
            }

        } else {
            // With no connection, nothing is added to the list and nothing is sent.
            Toast.makeText(context, R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCancelIconClick(chatId: String, messageId: String) {
        // The progress is cleared as well, so a cancelled upload shows as failed without a
        // leftover progress indicator.
        chatViewModel.updateMessageStatus(chatId, messageId, Message.Status.Failure)
        chatViewModel.updateMessageProgress(chatId, messageId, null)
    }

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
            // A position outside the elements list throws inside the try, so the image screen does
            // not open and the error is only logged.
            val element = message.meta?.displayCard?.elements?.get(position)
            imageIntent.putExtra("IMAGEURI", element?.image)
            imageIntent.putExtra("position", position)
            imageIntent.putExtra("id", element?.id)
            startActivity(imageIntent)
        } catch (e: Throwable) {
            LiveChatUtil.log(e)
        }
    }

    override fun onClick(view: View) {
        when (view) {
            chatViewHolder.actionLayout -> {
                if (LiveChatUtil.isFileSharingEnabled()) {
                    // If the fragment has no activity, the builder is null and no dialog is shown.
                    val builder = activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                    val adapter = AttachmentDialogAdapter()
                    // The options are listed in this order: screenshot, camera, share file. Camera
                    // is always offered. The screenshot option is left out while
                    // SystemUtil.istakescreenshot is set.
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
                    val fragment = this
                    adapter.setDialogClickListener { onAttachmentItemClick(adapter, fragment, it) }
                    attachmentDialog = builder?.create()
                    attachmentDialog?.show()
                }
            }

            chatViewHolder.sendLayout -> {
                // The waiting trigger chat is cleared before the emptiness check, so this also
                // happens when nothing is sent.
                ConversationsUtil.setCurrentTriggerWaitingChat(null)
                // Trimming drops every character up to and including space, including control
                // characters. A message made only of them is not sent.
                val enteredTextMessage = chatViewHolder.msgEditText.text.toString().trim { it <= ' ' }
                if (enteredTextMessage.isEmpty()) return
                val salesIQForm = SalesIQCache.getSalesIQForm()
                val messageWithForm = SalesIQCache.getCurrentSalesIQFormMessage()
                // Text goes straight out when there is no form, or when the form or the form
                // message has a single department. It also goes straight out when forms are
                // disabled. Only the remaining case can ask for GDPR consent.
                if ((messageWithForm == null && salesIQForm == null) || LiveChatUtil.hasOnlySingleDepartment(messageWithForm) || LiveChatUtil.hasOnlySingleDepartment(salesIQForm)) {
                    sendTextMessage(enteredTextMessage)
                    return
                }
                if (!LiveChatUtil.isFormEnabled()) {
                    sendTextMessage(enteredTextMessage)
                    return
                }
                if (LiveChatUtil.requireChatGDPRConsent()) {
                    val fragment = this
                    askGdprConsentPopUp(enteredTextMessage) { di: DialogInterface, which: Int ->
                        onConfirmSendEnteredMessage(
                            fragment,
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

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLocale()
        // Every row is rebound so that text shown in them picks up the locale that was just
        // applied.
        messagesAdapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is rebuilt from empty each time, so repeated calls never duplicate items.
        menu.clear()
        try {
            // End chat (item id 2) is offered only for a chat whose status is not 3, 4, 6 or 7 and
            // that has a visitor id.
            if (isNotNull(salesIQChat) && salesIQChat?.status != 7 && salesIQChat?.status != 6 && salesIQChat?.status != 4 && salesIQChat?.status != 3 && isNotNull(salesIQChat?.visitorid)) {
                val tfspan = CustomTypefaceSpan(DeviceConfig.getRegularFont())
                val endChatTitle: Spannable =
                    SpannableString(context?.getString(R.string.livechat_messages_option_endchat))
                // The span covers the whole title, so the entire item uses the regular font.
                endChatTitle.setSpan(tfspan, 0, endChatTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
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

}
