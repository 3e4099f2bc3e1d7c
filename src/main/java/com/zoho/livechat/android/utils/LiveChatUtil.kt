package com.zoho.livechat.android.utils

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.models.SalesIQForm
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * The chat library's settings and session values. Each setting is read from the "siq_session"
 * preferences (DeviceConfig.getPreferences) under the key named beside it.
 */
object LiveChatUtil {
    private const val TAG = "MobilistenLiveChat"

    private fun prefs() = DeviceConfig.getPreferences()
    private fun flag(key: String, default: Boolean = false) = prefs()?.getBoolean(key, default) ?: default
    private fun text(key: String): String? = prefs()?.getString(key, null)
    private fun number(key: String, default: Int = 0) = prefs()?.getInt(key, default) ?: default
    private fun put(key: String, value: Any?) {
        prefs()?.edit()?.apply {
            when (value) {
                null -> remove(key)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }?.apply()
    }

    @JvmStatic fun log(message: Any?) {
        if (message is Throwable) Log.e(TAG, message.message, message) else Log.d(TAG, message.toString())
    }

    @JvmStatic fun getString(value: Any?): String = value?.toString() ?: ""
    @JvmStatic fun getLong(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        else -> value?.toString()?.trim()?.toLongOrNull() ?: 0L
    }
    @JvmStatic fun getInteger(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        else -> value?.toString()?.trim()?.toIntOrNull() ?: 0
    }

    /** Seconds left of a [timeout] (seconds) that started at [startTime] (ms, server clock). */
    @JvmStatic fun getTimeRemaining(startTime: Long, timeout: Int): Long =
        timeout - (com.zoho.livechat.android.config.LDChatConfig.getServerTime() - startTime) / 1000

    // identities
    @JvmStatic fun getAppID(): String? = text("app_id")
    @JvmStatic fun getAnnonID(): String? = text("annonid")
    @JvmStatic fun getAVUID(): String? = text("avuid")
    @JvmStatic fun getSID(): String? = text("sid")
    @JvmStatic fun getVisitorName(): String? = text("visitor_name")
    @JvmStatic fun getLanguage(): String? = text("language")

    // chats
    @JvmStatic fun getChat(chatId: String?): SalesIQChat? = chatId?.let { CursorUtility.getChat("CHATID=?", it) }
    @JvmStatic fun getChatFromConvID(conversationId: String?): SalesIQChat? =
        conversationId?.let { CursorUtility.getChat("CONVID=?", it) }
    @JvmStatic fun setCurrentChatID(chatId: String?) = put("current_chid", chatId)
    @JvmStatic fun setCurrentChatPKID(pkid: String?) = put("current_pkid", pkid)
    @JvmStatic fun removeCurrentChatPKID() = put("current_pkid", null)
    @JvmStatic fun removeActiveChatPKID() = put("active_pkid", null)

    // settings of the portal
    @JvmStatic fun isConversationEnabled() = flag("conversation_enabled", true)
    @JvmStatic fun isArticlesEnabled() = flag("articles_enabled")
    @JvmStatic fun isFormEnabled() = flag("form_enabled")
    @JvmStatic fun isFileSharingEnabled() = flag("file_sharing_enabled", true)
    @JvmStatic fun showFileShare() = flag("show_file_share", true)
    @JvmStatic fun isVoiceMessageEnabled() = flag("voice_message_enabled", true)
    @JvmStatic fun canShowScreenshotOption() = flag("screenshot_option", true)
    @JvmStatic fun canShowAdvertiseBadge() = flag("advertise_badge")
    @JvmStatic fun isReopenEnabled() = flag("reopen_enabled", true)
    @JvmStatic fun isEmailTranscriptOptionEnabled() = flag("email_transcript_enabled", true)
    @JvmStatic fun showEmailTranscript() = isEmailTranscriptOptionEnabled()
    @JvmStatic fun checkMultipleChatRestriction() = flag("single_chat_restriction")
    @JvmStatic fun creditCardMaskEnabled() = flag("credit_card_mask")
    @JvmStatic fun getEmbedStatus() = flag("embed_online", true)
    @JvmStatic fun getEmbedWaitingTime(): Long = prefs()?.getLong("embed_waiting_time", 0L) ?: 0L
    @JvmStatic fun getOfflineMessage(context: Context?): String? = text("offline_message")

    // consents: config 1 asks before the chat starts, 2 asks and reports the answer
    @JvmStatic fun getChatConsentConfig() = number("chat_consent_config")
    @JvmStatic fun requireChatGDPRConsent() = getChatConsentConfig() == 1 && !flag("chat_gdpr_consent")
    @JvmStatic fun getChatConsentContent(): String? = text("chat_consent_content")
    @JvmStatic fun getChatConsentPolicyUrl(): String = text("chat_consent_policy_url") ?: ""
    @JvmStatic fun getChatConsentPositiveButtonContent(): String? = text("chat_consent_positive")
    @JvmStatic fun getChatConsentNegativeButttonContent(): String? = text("chat_consent_negative")
    @JvmStatic fun getGoogleTranslateConsentConfig() = number("translate_consent_config")
    @JvmStatic fun getGoogleTranslateConsentPolicyUrl(): String? = text("translate_consent_policy_url")

    // form context of the current chat
    @JvmStatic fun isFormContextStarted() = flag("form_context_started")
    @JvmStatic fun setFormContextStarted() = put("form_context_started", true)
    @JvmStatic fun setFormContextCompleted() {
        put("form_context_started", false)
        put("proactive_form_context_started", false)
    }
    @JvmStatic fun isProActiveFormContextStarted() = flag("proactive_form_context_started")
    @JvmStatic fun setProActiveFormContextStarted() = put("proactive_form_context_started", true)
    /** Fetches the portal's pre-chat form ("form" of the reply) into SalesIQCache, then runs [onSynced]. */
    @JvmStatic fun syncFormConfiguration(onSynced: () -> Unit) {
        com.zoho.livechat.android.comm.LiveChatAdapter.request("form/config", mapOf("appid" to getAppID())) { reply ->
            reply?.getAsJsonObject("form")?.let { SalesIQCache.setSalesIQForm(com.google.gson.Gson().fromJson(it, SalesIQForm::class.java)) }
            onSynced()
        }
    }

    /** True when the form routes to exactly one department, so no department choice is shown. */
    @JvmStatic fun hasOnlySingleDepartment(form: SalesIQForm?): Boolean =
        form != null && DepartmentsUtil.getValidDepartments(false, null).size == 1

    /** True when the form's only suggestions are department names. */
    @JvmStatic fun hasOnlyDepartmentsSuggestions(form: SalesIQForm?): Boolean {
        val suggestions = form?.meta?.suggestions ?: return false
        val names = DepartmentsUtil.getValidDepartments(false, null).map { it.name }
        return suggestions.isNotEmpty() && names.containsAll(suggestions)
    }

    // credit card numbers: 13 to 19 digits, spaces or dashes between them
    private val cardNumber = Regex("\\b(?:\\d[ -]?){12,18}\\d\\b")
    @JvmStatic fun hasCreditCardNumberOccurence(text: String?) = text != null && cardNumber.containsMatchIn(text)
    @JvmStatic fun getMaskedMessage(text: String): String =
        cardNumber.replace(text) { match -> match.value.dropLast(4).replace(Regex("\\d"), "X") + match.value.takeLast(4) }

    @JvmStatic fun unescapeHtml(text: String?): String =
        text?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() } ?: ""

    @JvmStatic fun hideKeyboard(view: View?) {
        view ?: return
        view.context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic fun showKeyboard(view: View?) {
        view ?: return
        view.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic fun openUrl(url: String?) {
        val app = MobilistenInitProvider.application() ?: return
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @JvmStatic fun applySelectableItemBackground(view: View) {
        val value = TypedValue()
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        view.setBackgroundResource(value.resourceId)
    }

    @JvmStatic fun changeDrawableColor(context: Context?, drawableId: Int, color: Int): Drawable? =
        context?.let { ContextCompat.getDrawable(it, drawableId)?.mutate() }?.apply { setColorFilter(color, PorterDuff.Mode.SRC_ATOP) }

    /** Tells the host app of a chat event, through the "siq_chat_event" broadcast. */
    @JvmStatic fun triggerChatListener(event: String, chat: SalesIQChat?) {
        val app = MobilistenInitProvider.application() ?: return
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
            .sendBroadcast(Intent("siq_chat_event").putExtra("event", event).putExtra("chid", chat?.chid))
    }
    @JvmStatic var badgeCount = 0
        private set
    @JvmStatic fun updateBadgeListener(count: Int) { badgeCount = count }
}
