/*
 * Declares the two upload kinds, Attachment and VoiceNote, as enum constants.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

enum class UploadFileType { Attachment, VoiceNote }
