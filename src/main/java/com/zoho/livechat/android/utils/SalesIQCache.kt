/*
 * In-memory state of the chat library, kept in plain fields with getters and setters. The values
 * last only as long as the process, and none of the accessors lock. Two checks are derived rather
 * than stored: offline messages follow LiveChatUtil's embed status, and file sharing as the first
 * message follows a preferences flag.
 */
package com.zoho.livechat.android.utils

import android.net.Uri
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQForm

/** In-memory state of the chat library for the running app. */
object SalesIQCache {
    /** Where the camera writes the photo that the visitor takes. */
    @JvmStatic var cameraimageuri: Uri? = null
    private var salesIQForm: SalesIQForm? = null
    private var currentSalesIQFormMessage: SalesIQForm? = null
    /**
     * This object never derives the flag from salesIQForm; it changes only through
     * setNoFormFields.
     */
    private var noFormFields = false
    private var joinProactiveRequested = false
    private var onGoingAddVisitRequestId: String? = null

    @JvmStatic fun getSalesIQForm() = salesIQForm
    @JvmStatic fun setSalesIQForm(form: SalesIQForm?) { salesIQForm = form }
    @JvmStatic fun getCurrentSalesIQFormMessage() = currentSalesIQFormMessage
    @JvmStatic fun setCurrentSalesIQFormMessage(form: SalesIQForm?) { currentSalesIQFormMessage = form }
    @JvmStatic fun isNoFormFields() = noFormFields
    @JvmStatic fun setNoFormFields(value: Boolean) { noFormFields = value }
    @JvmStatic fun isJoinProactiveRequested() = joinProactiveRequested
    /** The conversation whose start (conversation/start) is on its way to the server. */
    @JvmStatic fun getOnGoingAddVisitRequestId() = onGoingAddVisitRequestId
    /**
     * Overwrites any earlier id, so only one pending start is tracked at a time.
     */
    @JvmStatic fun setOnGoingAddVisitRequestId(conversationId: String?) { onGoingAddVisitRequestId = conversationId }
    /**
     * Afterwards getOnGoingAddVisitRequestId returns null until a new id is set.
     */
    @JvmStatic fun clearOnGoingAddVisitRequestId() { onGoingAddVisitRequestId = null }
    /**
     * True exactly when LiveChatUtil.getEmbedStatus() returns false.
     */
    @JvmStatic fun canShowOfflineMessage() = !LiveChatUtil.getEmbedStatus()
    /**
     * Missing preferences and a missing key both count as not allowed.
     */
    @JvmStatic fun canAllowFileSharingAsFirstMessage() =
        DeviceConfig.getPreferences()?.getBoolean("file_sharing_first_message", false) ?: false
}
