/*
 * Immutable message that Gson writes to and reads from the local store, with nested types for
 * attachments, upload extras and server meta. The JvmName renames give Java callers messageId(),
 * botValue() and typingValue(), so the property getters and the same-named functions do not clash
 * on the JVM. The factories build a message whose id is the message time as text, with sysTime and
 * time set to that same value.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

import com.google.gson.annotations.SerializedName

/** One message of a conversation, as stored locally and shown in the chat list. */
data class Message(
    val conversationId: String? = null,
    val acknowledgementKey: String? = null,
    val chatId: String,
    val type: Type,
    val status: Status,
    val id: String,
    val uniqueID: String,
    val content: String? = null,
    val attachment: Attachment? = null,
    val clientTime: Long = 0,
    val serverTime: Long = 0,
    val sender: String? = null,
    val displayName: String? = null,
    val attenderName: String? = null,
    val attenderId: String? = null,
    val sysTime: Long = 0,
    val time: Long = 0,
    val isBotMessage: Boolean = false,
    @get:JvmName("botValue") val isBot: Boolean = false,
    val meta: Meta? = null,
    val respondedMessage: RespondedMessage? = null,
    val repliedMessageObject: RespondedMessage? = null,
    val sendState: Status? = null,
    val extras: Extras? = null,
    val isRead: Boolean = false,
    val sequenceId: Long? = null,
    @get:JvmName("typingValue") val isTyping: Boolean? = null,
) {
    val messageType: Type get() = type
    val message: String? get() = content
    val isInputCard: Boolean get() = meta?.inputCard != null
    /**
     * The comparison ignores case, so "Department" also matches. A missing meta or card gives
     * false.
     */
    val isDepartmentForm: Boolean get() = meta?.inputCard?.type.equals("department", true)

    @JvmName("messageId") fun getId(): String = id
    /**
     * Either flag counts, so a message with only isBotMessage set still reports true.
     */
    fun isBot(): Boolean = isBot || isBotMessage
    /**
     * Maps false to null, so callers only ever see true or null.
     */
    fun isTyping(): Boolean? = isTyping?.takeIf { it }

    /**
     * Gson stores enum constants by name, so renaming one stops rows already saved from reading
     * back.
     */
    enum class Type { Text, Question, ReopenQuestion, Image, Video, Audio, File, Feedback, InlineForm, Typing, LoadMore }

    enum class Status { Sending, Sent, Failure, Uploading, Delivered }

    data class RespondedMessage(val type: Type?, val value: Any?, val subValue: String?)

    data class Attachment(
        val contentType: String? = null,
        val size: Long = 0,
        val fileName: String? = null,
        val url: String? = null,
        val dimension: Dimension? = null,
        val thumbnailUrl: String? = null,
    ) {
        data class Dimension(val width: Int, val height: Int)
    }

    data class Extras(
        val localFilePath: String?,
        val fileName: String?,
        val fileSize: Long,
        val duration: Long,
        val displaySize: String?,
        val uploadFileType: UploadFileType,
    )

    /**
     * SerializedName maps the fields to snake_case JSON keys, while is_form_help already uses the
     * JSON spelling.
     */
    data class Meta(
        @SerializedName("hide_input") val hideInput: Boolean? = null,
        @SerializedName("card_data") val cardData: String? = null,
        val action: String? = null,
        val behaviour: String? = null,
        @SerializedName("allow_typing") val allowTyping: Boolean? = null,
        @SerializedName("can_hand_off") val canHandOff: Boolean? = null,
        @SerializedName("hand_off_configuration") val handOffConfiguration: HandOffConfiguration? = null,
        @SerializedName("input_card") val inputCard: InputCard? = null,
        val suggestions: List<String>? = null,
        @SerializedName("display_card") val displayCard: DisplayCard? = null,
        val is_form_help: Boolean? = null,
    ) {
        data class HandOffConfiguration(val text: String?, val acknowledgement: String?)
        data class InputCard(val type: String?)
        data class DisplayCard(val image: String?, val elements: List<Element>?, val validation: Validation?) {
            data class Element(val id: String?, val image: String?)
        }

        /** A pattern the visitor's answer must match; [error] is shown when it does not. */
        data class Validation(val format: String?, val error: String?) {
            /**
             * A null or empty format accepts any text. Otherwise the whole text must match, so the
             * format "\\d+" accepts "42" but not "42a". The pattern is compiled on every call, and
             * an invalid pattern throws.
             */
            fun validate(text: String): Boolean = format.isNullOrEmpty() || Regex(format).matches(text)
        }
    }

    companion object {
        /**
         * The id is messageTime as text, so a time of 1234 gives id "1234". Attachment is left
         * null and meta is unset.
         */
        @JvmStatic
        fun newInstance(
            conversationId: String?, acknowledgementKey: String?, chatId: String, type: Type, status: Status,
            messageTime: Long, uniqueId: String, content: String?, clientTime: Long, serverTime: Long,
            sender: String?, displayName: String?, respondedMessage: RespondedMessage? = null,
        ) = Message(
            conversationId, acknowledgementKey, chatId, type, status, messageTime.toString(), uniqueId, content, null,
            clientTime, serverTime, sender, displayName, sysTime = messageTime, time = messageTime, respondedMessage = respondedMessage,
        )

        /**
         * Builds through the first overload and then copies in meta, so respondedMessage is always
         * null on this path.
         */
        @JvmStatic
        fun newInstance(
            conversationId: String?, acknowledgementKey: String?, chatId: String, type: Type, status: Status,
            messageTime: Long, uniqueId: String, content: String?, clientTime: Long, serverTime: Long,
            sender: String?, displayName: String?, meta: Meta?,
        ) = newInstance(conversationId, acknowledgementKey, chatId, type, status, messageTime, uniqueId, content,
            clientTime, serverTime, sender, displayName).copy(meta = meta)
    }
}
