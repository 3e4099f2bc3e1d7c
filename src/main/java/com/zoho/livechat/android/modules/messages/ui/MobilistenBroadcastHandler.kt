/*
 * Routes local broadcasts to a ChatFragment by their "message" extra, changing its chat record,
 * timers, banners, toolbar subtitle and network views. handleMobilistenBroadcast is a suspend
 * function: chat lookups run on Dispatchers.IO inside withContext, and the view updates after them
 * continue in the caller's context. The fragment's salesIQChat and chatId are shared state that
 * branches read and rewrite, and "refreshchat" reloads them by chat id or conversation id before
 * it refreshes the adapter and UI. The order of the when branches matters, because a held chat
 * with status 4 stops every message checked after that guard.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.api.GDPRTranslationConsent
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.setSubTitleWithTypeface
import com.zoho.salesiqembed.ktx.toIntOrZero
import com.zoho.salesiqembed.ktx.toLongOrZero
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the first matching when branch runs. A null "message" extra matches no named message and
 * has no effect.
 */
internal suspend fun handleMobilistenBroadcast(fragment: ChatFragment, intent: Intent) {
    val msg = intent.getStringExtra("message")
    when {
        msg.equals("refreshchat", ignoreCase = true) -> {
            val msgChid = intent.getStringExtra("chid")
            val conversationId = intent.getStringExtra("conversation_id")
            // The status is captured before any reload so that a change can be detected once the
            // chat has been refetched below.
            val oldchatstatus = fragment.salesIQChat?.status
            // A refresh with neither a chid nor a conversation_id extra does nothing.
            if (msgChid.isNotNull() || conversationId.isNotNull()) {
                // Update chat on chat id match
                if (fragment.chatId.isNotNull() && fragment.chatId == msgChid) {
                    // Refreshes that carry "sentmail" skip the reload here and only show the email
                    // toast further down.
                    if (!intent.hasExtra("sentmail")) {
                        val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(msgChid) }
                        // A null lookup keeps the chat the fragment already holds. chatId is
                        // copied only when the resulting chat has a non-null chid.
                        if (chat != null) fragment.salesIQChat = chat
                        LiveChatUtil.setCurrentChatID(msgChid)
                        if (fragment.salesIQChat.isNotNull()) {
                            if (fragment.salesIQChat?.chid.isNotNull()) {
                                fragment.chatId = fragment.salesIQChat?.chid
                            }
                        }
                    }
                } else if (fragment.chatId == null && (fragment.salesIQChat?.chid.equals("temp_chid", true) || fragment.salesIQChat?.chid.equals("trigger_temp_chid", true)) && !LiveChatUtil.isFormContextStarted()) {
                    if (!intent.hasExtra("sentmail")) {
                        val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(msgChid) }
                        if (chat != null) fragment.salesIQChat = chat
                        LiveChatUtil.setCurrentChatID(msgChid)
                        if (fragment.salesIQChat.isNotNull()) {
                            if (fragment.salesIQChat?.chid.isNotNull()) {
                                fragment.chatId = fragment.salesIQChat?.chid
                            }
                        }
                    }
                }

                if (!conversationId.isNullOrEmpty()) {
                    // Update current chat on conversation id match for semi chat transfer
                    if (fragment.conversationId.isNotNull() && fragment.conversationId == conversationId) {
                        val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(conversationId) }
                        if (chat != null) fragment.salesIQChat = chat
                        if (fragment.salesIQChat.isNotNull()) {
                            if (fragment.salesIQChat?.chid.isNotNull()) {
                                fragment.chatId = fragment.salesIQChat?.chid
                            }
                        }
                    } else if (fragment.salesIQChat.isNotNull() && fragment.salesIQChat?.convID.equals(conversationId, true)) {
                        val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(conversationId) }
                        if (chat != null) fragment.salesIQChat = chat
                        if (fragment.salesIQChat.isNotNull()) {
                            if (fragment.salesIQChat?.chid.isNotNull()) {
                                fragment.chatId = fragment.salesIQChat?.chid
                            }
                        }
                    }
                }
                // A second reload by chid, compared case-insensitively, so the title reflects the
                // latest stored chat.
                if (fragment.salesIQChat.isNotNull() && msgChid.equals(fragment.salesIQChat?.chid, true)) {
                    val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(msgChid) }
                    if (chat != null) fragment.salesIQChat = chat
                    fragment.setTitle()
                }
                // Set chat properties to adapter
                if (fragment.salesIQChat.isNotNull()) {
                    // The view model and adapter get the current conversation and chat ids after
                    // all the reloads above.
                    fragment.chatViewModel.setAndRefreshCurrentConversationData(
                        fragment.salesIQChat!!.convID,
                        fragment.salesIQChat!!.chid,
                    )
                    fragment.messagesAdapter?.setSalesIQChat(fragment.salesIQChat)
                    // Refresh message list if chat status changes
                    if (oldchatstatus != fragment.salesIQChat?.status) {
                        fragment.messagesAdapter?.notifyDataSetChanged()
                    }
                }
                // The extras are tested in a fixed priority: endchat, sentmail, StartWaitingTimer,
                // EndWaitingTimer or show_connected_to_banner, and otherwise a plain refresh. Only
                // the first one present is handled.
                if (fragment.salesIQChat.isNotNull() && msgChid.equals(fragment.salesIQChat?.chid, true)) {
                    if (intent.hasExtra("endchat")) {
                        // Ending a chat hides the timer row and cancels the waiting, end-chat and
                        // queue timers before the UI is rebuilt.
                        fragment.chatViewHolder.timerLayout.visibility = View.GONE
                        fragment.chatWaitingTimer?.cancel()
                        fragment.endChatTimer?.cancel()
                        fragment.queueTimer?.cancel()
                        LiveChatUtil.hideKeyboard(fragment.chatViewHolder.msgEditText)
                        fragment.refreshChatUI()
                        fragment.messagesAdapter?.notifyDataSetChanged()
                        if (fragment.messagesAdapter.isNotNull()) fragment.layoutManager?.scrollToPosition(0)
                    } else if (intent.hasExtra("sentmail")) {
                        // Because hasExtra already matched, the boolean value decides the message:
                        // true gives the success string, false the failure string.
                        Toast.makeText(
                            fragment.context,
                            if (intent.getBooleanExtra("sentmail", false)) R.string.livechat_messages_email_success else R.string.livechat_messages_email_failure,
                            Toast.LENGTH_SHORT,
                        ).show()
                        fragment.updateQueueLayout()
                    } else if (intent.hasExtra("StartWaitingTimer")) {
                        fragment.salesIQChat?.let { chat ->
                            if (chat.waitingTimerStartTime > 0 && LiveChatUtil.getEmbedWaitingTime() > 0) {
                                fragment.startWaitingTimer(chat.waitingTimerStartTime, LiveChatUtil.getEmbedWaitingTime())
                            } else if (!chat.canShowQueue()) {
                                fragment.chatViewHolder.queueParent.visibility = View.GONE
                                fragment.queueTimer?.cancel()
                            }
                        }
                        fragment.refreshChatUI()
                    } else if (intent.hasExtra("EndWaitingTimer") || intent.hasExtra("show_connected_to_banner")) {
                        if (intent.hasExtra("EndWaitingTimer")) {
                            fragment.chatWaitingTimer?.cancel()
                        }
                        fragment.refreshChatUI()
                        // The connected-to banner needs both the flag extra and a non-null
                        // attender_name.
                        if (intent.hasExtra("show_connected_to_banner") && intent.getStringExtra("attender_name").isNotNull()) {
                            fragment.setConnectedToBannerVisibility(true, intent.getStringExtra("attender_name"))
                        }
                    } else {
                        fragment.refreshChatUI()
                    }
                    // Show google translate consent popup
                    if (intent.getBooleanExtra("istranslated", false)) {
                        val language = intent.getStringExtra("lang")
                        val alertDialogBuilder: AlertDialog.Builder? = fragment.activity?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                        val inflater = fragment.activity?.layoutInflater
                        val dialogView = inflater?.inflate(R.layout.siq_dialog_textview, null)
                        alertDialogBuilder?.setView(dialogView)
                        alertDialogBuilder?.setTitle(fragment.getString(R.string.livechat_gdpr_googletranslate_concent_title))
                        val textView: TextView? = dialogView?.findViewById(R.id.siq_dialog_textview)
                        textView?.typeface = DeviceConfig.getRegularFont()
                        textView?.movementMethod = LinkMovementMethod.getInstance()
                        val dialogText = fragment.getString(R.string.livechat_gdpr_googletranslate_concent)
                        val linkText = fragment.getString(R.string.livechat_gdpr_learnmore)
                        val policyUrl = LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
                        // An empty or null policy URL gives plain text with no "learn more" link.
                        if (TextUtils.isEmpty(policyUrl)) {
                            textView?.text = dialogText
                        } else {
                            val text = SpannableString(
                                StringBuilder().append(dialogText).append(" ").append(linkText).toString(),
                            )
                            // Opens the consent policy page when the "learn more" part is tapped
                            val clickableSpan = object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)))
                                }
                            }
                            // The link covers only the appended text, skipping the joining space.
                            // For example, with a 40-character dialogText, the clickable and
                            // colored spans run from index 41 to the end.
                            text.setSpan(clickableSpan, dialogText.length + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            text.setSpan(
                                ForegroundColorSpan(ResourceUtil.fetchAccentColor(fragment.activity)),
                                dialogText.length + 1,
                                text.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE,
                            )
                            textView?.text = text
                        }
                        // Accepting sends a consent request only when the consent config is 2.
                        // Under any other config the button just closes the dialog.
                        alertDialogBuilder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { _, _ ->
                            if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                                GDPRTranslationConsent(fragment.salesIQChat?.visitorid, language, true).request()
                            }
                        }

                        // Under config 2 the dialog cannot be dismissed with back, and declining
                        // sends a request with consent false.
                        if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                            alertDialogBuilder?.setCancelable(false)
                            alertDialogBuilder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { _, _ ->
                                GDPRTranslationConsent(fragment.salesIQChat?.visitorid, language, false).request()
                            }
                        }
                        val googleTranslateConsentDialog = alertDialogBuilder?.create()
                        googleTranslateConsentDialog?.setOnShowListener {
                            // The button color is set in the show listener, since getButton is
                            // read only after the dialog has been shown.
                            googleTranslateConsentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.fetchAccentColor(fragment.activity))
                        }
                        // A touch outside the dialog does not dismiss it.
                        googleTranslateConsentDialog?.setCanceledOnTouchOutside(false)
                        googleTranslateConsentDialog?.show()
                    }
                } else if (intent.hasExtra("offlinecase")) {
                    // This lookup runs without switching to Dispatchers.IO and assigns its result
                    // directly, so a null result replaces the held chat.
                    fragment.salesIQChat = LiveChatUtil.getChat(msgChid)
                    fragment.refreshChatUI()
                }
            }
        }

        // A queue and bottom-view refresh only, with no chat reload.
        msg.isNotNull() && msg.equals("refreshchatlist", ignoreCase = true) -> {
            fragment.updateQueueLayout()
            fragment.handleBottomView()
        }

        msg.equals("appstatus", ignoreCase = true) -> fragment.updateOfflineMessageView()
        // This is the only branch that compares the message case-sensitively.
        msg == "triggered_chat" -> {
            val botId = intent.getStringExtra("bot_id")
            val botName = intent.getStringExtra("bot_name")
            val isIntelligentTrigger = intent.getBooleanExtra("is_intelligent_trigger", false)
            LiveChatUtil.log("AnnonId 1 ChatFragment received $botId ${ConversationsUtil.currentTriggerWaitingChat} ${intent.getBooleanExtra("has_to_wait", false)}")
            // The has_to_wait flag stores the trigger as the current waiting chat and defers
            // loading to waitForTriggerIfNeeded.
            if (intent.getBooleanExtra("has_to_wait", false)) {
                ConversationsUtil.currentTriggerWaitingChat = WaitingChatDetails(botId, botName, isIntelligentTrigger)
                fragment.waitForTriggerIfNeeded()
            } else if (intent.getBooleanExtra("must_force_load_triggered_chat", false)) {
                fragment.loadTriggeredChat()
            } else if (ConversationsUtil.currentTriggerWaitingChat?.botId == botId || isIntelligentTrigger) {
                // The wait is cleared, polling stops, and the input is re-enabled at full opacity
                // once the triggered chat loads.
                ConversationsUtil.currentTriggerWaitingChat = null
                fragment.loadTriggeredChat()
                fragment.pollingJob?.cancel()
                fragment.chatViewHolder.msgEditText?.isEnabled = true
                fragment.chatViewHolder.inputParentLayout.alpha = 1f
            }
        }

        msg.equals("validate_conversation_for_deletion", ignoreCase = true) -> {
            // The availability check is launched in the fragment's lifecycleScope, so this handler
            // returns without waiting for it.
            fragment.lifecycleScope.launch {
                fragment.checkConversationAvailable()
            }
        }

        // While the held chat has status 4, every message tested below this line is ignored.
        fragment.salesIQChat?.status == 4 -> return
        msg.equals("closeui", ignoreCase = true) -> {
            // Any Throwable from finishing the activity is logged rather than rethrown.
            try {
                fragment.activity?.finish()
            } catch (exception: Throwable) {
                LiveChatUtil.log(exception)
            }
        }

        msg.equals("checkandshareScreenshot", ignoreCase = true) -> fragment.shareScreenshot()
        msg.equals("setTitle", ignoreCase = true) -> fragment.setTitle()
        msg.equals(
            "chattimerstart",
            ignoreCase = true,
        ) -> {
            // The start time and duration arrive as string extras and are converted by the
            // toLongOrZero and toIntOrZero helpers before the timer starts.
            val time = intent.getStringExtra("endtimerstart").toLongOrZero()
            val timer = intent.getStringExtra("endtimertime").toIntOrZero()
            val msgChid = intent.getStringExtra("chid")
            fragment.startEndChatTimer(time, timer)
            // After starting the timer, a "refreshchat" broadcast for the same chid is sent so the
            // refresh branch runs. Nothing is sent when there is no application manager or
            // application.
            Intent("receivelivechat").apply {
                putExtra("message", "refreshchat")
                putExtra("chid", msgChid)
                ZohoLiveChat.getApplicationManager()?.application?.let {
                    LocalBroadcastManager.getInstance(it)
                        .sendBroadcast(this)
                }
            }
        }

        msg.equals("endchattimer", ignoreCase = true) -> {
            fragment.chatViewHolder.timerLayout.visibility = View.GONE
            fragment.endChatTimer?.cancel()
            // The stored end-chat timer is cleared for the held chat, and then the chat is
            // reloaded on IO by its current chid.
            fragment.salesIQChat?.let { CursorUtility.endChatTimerAsync(it.chid) }
            fragment.salesIQChat = withContext(Dispatchers.IO) {
                LiveChatUtil.getChat(fragment.salesIQChat?.chid)
            }
            fragment.updateQueueLayout()
        }

        msg.equals("ontyping", ignoreCase = true) -> {
            val chatId = intent.getStringExtra("chid")
            val typing = intent.getBooleanExtra("typing", false)
            // The typing subtitle is matched against rchatid, not chid. It shows only while typing
            // is true and the status is neither 3 nor 4, and any other case clears the subtitle.
            if (fragment.salesIQChat.isNotNull() && chatId != null && chatId.equals(fragment.salesIQChat?.rchatid, true) && typing && fragment.salesIQChat?.status != 4 && fragment.salesIQChat?.status != 3) {
                fragment.toolbar?.setSubTitleWithTypeface(R.string.livechat_messages_operator_typing)
            } else {
                fragment.toolbar?.subtitle = null
            }
        }

        msg.equals("onInvalidOperation", ignoreCase = true) -> {
            // The toast uses the application from the application manager, not the fragment's
            // context.
            Toast.makeText(ZohoLiveChat.getApplicationManager()?.application, R.string.livechat_messages_alert_chatreqfailure, Toast.LENGTH_SHORT).show()
            fragment.updateQueueLayout()
        }

        // On socket connect, the send and action buttons are reset and the action bar subtitle is
        // cleared before the network state is checked.
        msg.equals("wmsconnect", ignoreCase = true) -> {
            fragment.updateSendButton(false)
            fragment.updateActionButton()
            fragment.actionBar?.subtitle = null
            fragment.updateQueueLayout()
            if (DeviceConfig.isConnectedToInternet()) {
                fragment.chatViewHolder.getNoInternetLayout().visibility = View.GONE
                // A transcript sync of type Reconnection runs when the chat has a visitor id or
                // status 7. Status 7 also marks the sync as external.
                if (fragment.salesIQChat?.visitorid.isNotNull() || fragment.salesIQChat?.status == 7) {
                    fragment.chatViewModel.syncMessagesTranscript(
                        conversationId = fragment.salesIQChat!!.convID,
                        visitorId = fragment.salesIQChat!!.visitorid,
                        chatId = fragment.salesIQChat!!.chid,
                        rChatId = fragment.salesIQChat!!.rchatid,
                        isExternal = fragment.salesIQChat?.status == 7,
                        fetchFromCache = true,
                        type = ChatViewModel.MessageSyncType.Reconnection,
                    )
                }
                // Bot hand-off is updated from the current messages state. With no state, the
                // handler returns.
                fragment.chatViewModel.messagesStateFlow.value?.let {
                    fragment.updateBotHandOff(it)
                } ?: return
            } else {
                fragment.chatViewHolder.getNoInternetLayout().visibility = View.VISIBLE
            }
        }

        // Same online and offline handling as "wmsconnect", but it starts with handleBottomView
        // and does not reset the send, action or subtitle views.
        msg.equals("networkstatus", ignoreCase = true) -> {
            fragment.handleBottomView()

            if (DeviceConfig.isConnectedToInternet()) {
                fragment.chatViewHolder.getNoInternetLayout().visibility = View.GONE
                // Unlike "wmsconnect", only chid is force-unwrapped here. The conversation,
                // visitor and rchat ids are passed as nullable values.
                if (fragment.salesIQChat?.visitorid.isNotNull() || fragment.salesIQChat?.status == 7) {
                    fragment.chatViewModel.syncMessagesTranscript(
                        conversationId = fragment.salesIQChat?.convID,
                        visitorId = fragment.salesIQChat?.visitorid,
                        chatId = fragment.salesIQChat!!.chid,
                        rChatId = fragment.salesIQChat?.rchatid,
                        isExternal = fragment.salesIQChat?.status == 7,
                        fetchFromCache = true,
                        type = ChatViewModel.MessageSyncType.Reconnection,
                    )
                }
                fragment.chatViewModel.messagesStateFlow.value?.let {
                    fragment.updateBotHandOff(it)
                } ?: return
            } else {
                // When offline, the no-internet layout is shown and no sync is attempted.
                fragment.chatViewHolder.getNoInternetLayout().visibility = View.VISIBLE
            }
        }
    }
}
