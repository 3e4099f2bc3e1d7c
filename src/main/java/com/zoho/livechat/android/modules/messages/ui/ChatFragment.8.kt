package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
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
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ktx.isNotNull
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, MessagesItemClickListener, EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {
    private var lastTypingTime: Long? = null
    internal lateinit var chatViewHolder: ChatViewHolder
    internal var salesIQChat: SalesIQChat? = null
    internal var endChatTimer: EndChatTimer? = null
    internal var queueTimer: QueueTimer? = null

    private var audioRecorder: WavAudioRecorder? = null
    private var attachmentUri: Uri? = null
    private var isRecording = false
    private var recordStartTime: Long = 0
    private var recordMillis: Int = 0
    private var isRecordTimerRunning = false
    private var recordAudioHandler: RecordAudioHandler? = null
    private val gson: Gson by lazy {
        Gson()
    }

    private fun startRecording() {
        isRecording = true
        startRecordTimer()
        lastTypingTime = LDChatConfig.getServerTime()
        // The plain "<server time>.mp3" name is kept unless the chat has an attender name.
        var recordFileName = "$lastTypingTime.mp3"
        if (isNotNull(salesIQChat?.attenderName)) {
            // The quoted part is printed as literal text, so the name ends in "_<server time in
            // ms>.mp3" and two recordings made within the same second still get different names.
            val df: DateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_$lastTypingTime.mp3'", Locale.ENGLISH)
            val cal = Calendar.getInstance()
            // Set to the server time just above, so it is not null here.
            cal.timeInMillis = lastTypingTime!!
            recordFileName = "Voice_message-" + df.format(cal.time)
        }

        val file = File(ImageUtils.fileCache.cacheDir, recordFileName)
        // If createNewFile fails, the error is only logged and recording still goes ahead on this
        // path.
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                LiveChatUtil.log(e)
            }
        }
        attachmentUri = Uri.fromFile(file)
        audioRecorder = WavAudioRecorder.getInstance(chatViewHolder.recordAudioAnimView, activity)
        audioRecorder?.setOutputFile(file.absolutePath)
        audioRecorder?.prepare()
        audioRecorder?.setAnimate(true)
        audioRecorder?.start()
    }

    private fun stopRecordTimer() {
        recordStartTime = 0
        isRecordTimerRunning = false
        // Cancels the pending what=0 tick queued by startRecordTimer, so the timer stops updating.
        recordAudioHandler?.removeMessages(0)
    }

    private fun stopRecording() {
        // The timer stops first. The recorder is then released and cleared, so a second stop call
        // skips the recorder.
        stopRecordTimer()
        isRecording = false
        if (isNotNull(audioRecorder)) {
            audioRecorder?.stop()
            audioRecorder?.release()
            audioRecorder = null
        }
    }

    private fun startRecordTimer() {
        recordStartTime = System.currentTimeMillis()
        recordMillis = 0
        isRecordTimerRunning = true
        chatViewHolder.recordTimeView.text = ""
        recordAudioHandler?.sendEmptyMessage(0)
    }

    /**
     * Example: recordMillis 1230 gives 123.
     */
    private fun getRecordDuration(): Int = recordMillis / 10

    internal fun takePicture() {
        // Deleting and creating the file is disk work, so it runs on the IO dispatcher and not the
        // main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val photoPath = ImageUtils.getFileFromDisk("photo_${LDChatConfig.getServerTime()}.jpg")
                if (photoPath.exists()) {
                    // An existing file with this name is removed so the camera writes into an
                    // empty file.
                    photoPath.delete()
                }
                photoPath.createNewFile()
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must match the FileProvider declared for this package. With no
                // context the uri is null.
                val attachmentUri = context?.let { FileProvider.getUriForFile(it, context?.packageName + ".siqfileprovider", photoPath) }
                // Kept in the cache so the handler for request code 1 can find the photo. The
                // camera writes to EXTRA_OUTPUT and does not return the image in the result.
                SalesIQCache.cameraimageuri = attachmentUri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentUri)
                activity?.startActivityForResult(intent, 1)
            } catch (ae: ActivityNotFoundException) {
                // Toasts need a thread with a looper
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, R.string.livechat_messages_camera_notopen, Toast.LENGTH_SHORT).show()
                }
            } catch (e: SecurityException) {
                // The permission is requested only when it is missing. Any other SecurityException
                // is dropped.
                if (isNotNull(activity) && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission()
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
        }
    }

    internal fun openUriStream(uri: Uri?): InputStream? {
        var stream: InputStream? = null
        try {
            if (uri.toString().startsWith("content://")) {
                val resolver = activity?.contentResolver
                if (resolver != null) {
                    stream = resolver.openInputStream(uri!!)
                }
            } else {
                // A null uri lands here and FileInputStream throws. The catch below then turns
                // that into a null return, and it also returns null when no activity is attached.
                stream = FileInputStream(uri?.path)
            }
        } catch (t: Throwable) {
            LiveChatUtil.log(t)
        }
        return stream
    }

    private fun onDialogCancel(dialog: DialogInterface) {
    }

    private fun onDialogDismiss(dialog: DialogInterface) {
    }

    private fun tintPositiveButton(alertDialog: AlertDialog, dialog: DialogInterface) {
        // getButton returns null until the dialog is shown, so this can only run after show.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(context, R.attr.colorAccent))
    }

    private fun onChatError(chatId: String, errorCode: Int) {
        handleChatError(chatId, errorCode)
    }

    private fun onSendMessageConfirmed(respondedMessage: Message.RespondedMessage?, message: String, dialog: DialogInterface, which: Int) {
        // Consent is saved before any message goes out.
        saveGdprConsent()
        if (isNotNull(respondedMessage)) {
            sendRespondedQuestion(message, respondedMessage!!)
        } else {
            sendQuestionMessage(message)
        }
        updateQueueLayout()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The default time is taken on each call and used for every time field of the message.
     */
    internal fun createMessage(chat: SalesIQChat?, message: String?, messageTime: Long = LDChatConfig.getServerTime(), messageType: Message.Type = Message.Type.Text, status: Message.Status = Message.Status.Sending): Message? {
        // Returns null when there is no chat.
        return chat?.let { Message.newInstance(it.convID,it.visitorid,it.chid,messageType,status,messageTime,LiveChatUtil.getString(messageTime),message,messageTime,messageTime,LiveChatUtil.getAnnonID(),LiveChatUtil.getVisitorName()) }
    }

    private fun validateAndSendMessage(enteredTextMessage: String?, isFormMessage: Boolean = false) {
        val messages = chatViewModel.messagesStateFlow.value
        // Validation rules come from the first message only. A null or empty list sends nothing.
        val msg = messages?.firstOrNull() ?: return
        var isValidated = true
        var error: String? = null
        val validation = msg.meta?.displayCard?.validation
        // With no text, validation is skipped and the input counts as valid.
        if (validation != null && isNotNull(enteredTextMessage)) {
            isValidated = validation.validate(enteredTextMessage!!)
            error = validation.error
        }
        // lifecycleScope runs on the main thread, so the toast can be shown here.
        lifecycleScope.launch {
            if (!isValidated) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            } else if (!isFormMessage && enteredTextMessage != null) {
                sendQuestionMessage(enteredTextMessage)
            }
        }
    }

    // Shows the offline message unless the chat is in one of the live states
    internal fun updateOfflineMessageVisibility() {
        val showOfflineMessage = if (!LiveChatUtil.isConversationEnabled()) {
            salesIQChat?.status != 2 && salesIQChat?.status != 7 && !LiveChatUtil.getEmbedStatus() && SalesIQCache.canShowOfflineMessage()
        } else {
            // Status 4 counts as live only when conversations are enabled.
            salesIQChat?.status != 2 && salesIQChat?.status != 7 && salesIQChat?.status != 4 && !LiveChatUtil.getEmbedStatus() && SalesIQCache.canShowOfflineMessage()
        }
        if (showOfflineMessage) {
            chatViewHolder.offlineMessageView.visibility = View.VISIBLE
            chatViewHolder.offlineMessageView.text = context?.let { LiveChatUtil.getOfflineMessage(it) }
        } else {
            chatViewHolder.offlineMessageView.visibility = View.GONE
        }
    }
}
