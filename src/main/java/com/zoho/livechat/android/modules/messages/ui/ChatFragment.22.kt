package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.R
import com.zoho.livechat.android.api.MissedVisitor
import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ktx.isNotNull
import java.io.File

class ChatFragment : BaseFragment(),
    View.OnClickListener, TextWatcher, MessagesItemClickListener,
    EndChatTimerListener, View.OnTouchListener, MessagesWidgetListener, FormMessageAPIListener,
    QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewHolder: ChatViewHolder
    var salesIQChat: SalesIQChat? = null
    var actionBar: ActionBar? = null
    private var predictHandler: Handler? = null
    private var handler: Handler? = null
    private var audioRecorder: WavAudioRecorder? = null
    private var attachmentUri: Uri? = null
    private var recording = false
    private var audioRecordingState = 0
    private var retryCount = 0
    private var recordStartTime: Long = 0
    var chatId: String? = null
    private var inputText: String = ""

    private val audioPermissionLauncher: ActivityResultLauncher<String>
    override fun onResume() {
        super.onResume()
        doOnResume()
    }

    override fun onRetry(chatId: String, messageId: String) {
        getChatViewModel().retrySendingMessage(chatId, messageId) {
            if (it) {
                retryMessage()
            }
        }
    }

    override fun onSuggestionClick(message: String, type: Message.Type?, value: String?, subValue: String?) {
        var respondedMessage: Message.RespondedMessage? = null
        // A RespondedMessage is attached only when at least one of type, value or subValue is
        // present.
        val hasActionType = isNotNull(type) || isNotNull(value) || isNotNull(subValue)
        if (hasActionType) {
            respondedMessage = Message.RespondedMessage(type, value, subValue)
        }
        if (isNotNull(salesIQChat)) {
            if (isNotNull(chatViewHolder.msgEditText)) {
                LiveChatUtil.hideKeyboard(chatViewHolder.msgEditText)
            }
            // Status 2 sends the suggestion as a reply. Status 6 sends it as the opening question.
            if (salesIQChat?.status == 2) {
                sendRespondedMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                var proceed = true
                // With forms enabled and GDPR chat consent required, the question waits for the
                // consent dialog instead of being sent.
                if (LiveChatUtil.isFormEnabled()) {
                    if (LiveChatUtil.requireChatGDPRConsent()) {
                        proceed = false
                    }
                }
                if (proceed) {
                    if (respondedMessage != null) sendRespondedQuestion(message, respondedMessage) else sendQuestionMessage(message)
                    if (LiveChatUtil.isFormEnabled()) {
                        updateQueueLayout()
                    }
                } else {

                    val dialogBuilder = getActivity()?.let { MobilistenAlertDialog.getAlertDialogBuilder(it) }
                    val inflater = getActivity()?.getLayoutInflater()
                    val rootView = inflater?.inflate(R.layout.siq_dialog_textview, null)
                    dialogBuilder?.setView(rootView)
                    dialogBuilder?.setTitle(getString(R.string.livechat_gdpr_chatconsent_title))

                    val consentText = rootView?.findViewById<TextView>(R.id.siq_dialog_textview)
                    consentText?.setTypeface(DeviceConfig.getRegularFont())
                    consentText?.setMovementMethod(LinkMovementMethod.getInstance())
                    val consentMessage = getString(R.string.livechat_gdpr_chatconsent)
                    val learnMore = getString(R.string.livechat_gdpr_learnmore)
                    val consentPolicyUrl = LiveChatUtil.getChatConsentPolicyUrl()
                    if (TextUtils.isEmpty(consentPolicyUrl)) {
                        consentText?.setText(consentMessage)
                    } else {
                        // Opens the consent policy page when the "learn more" part is tapped
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentPolicyUrl)))
                            }
                        }
                        val spannableMessageWithUrl = SpannableString(consentMessage + " " + learnMore)
                        // The span starts at consentMessage.length + 1 to skip the joining space,
                        // so only the learn-more text is clickable. For example, a 40-character
                        // consent message with "Learn more" spans 41 to 51.
                        spannableMessageWithUrl.setSpan(clickableSpan, consentMessage.length + 1, spannableMessageWithUrl.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableMessageWithUrl.setSpan(ForegroundColorSpan(ResourceUtil.fetchAccentColor(getActivity())), consentMessage.length + 1, spannableMessageWithUrl.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        consentText?.setText(spannableMessageWithUrl)
                    }

                    dialogBuilder?.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept) { dialog, which ->
                        onResendConfirmed(this@ChatFragment, respondedMessage, message, dialog, which)
                    }
                    dialogBuilder?.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline) { dialog, which -> onConsentDeclined(dialog, which) }
                    val alertDialog1 = dialogBuilder?.create()
                    alertDialog1?.also {
                        // Button tinting runs on show, because an AlertDialog's buttons exist only
                        // after it is shown.
                        it.setOnShowListener { dialog -> tintDialogButtons(alertDialog1, this@ChatFragment, dialog) }
                    }
                    alertDialog1?.show()

                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateSendButton(false)
        // Typing while disconnected triggers a reconnect instead of the prediction update.
        if (LiveChatAdapter.getStatus() != LiveChatAdapter.Status.CONNECTED) {
            LDChatConfig.connectToWMS()
        } else if (isNotNull(salesIQChat)) {
            // The prediction message fires only when the stored input text is empty. Removing
            // pending message 0 first keeps at most one queued.
            if (salesIQChat?.status == 2 && TextUtils.isEmpty(inputText) && isNotNull(predictHandler)) {
                predictHandler?.removeMessages(0)
                predictHandler?.sendEmptyMessage(0)
            }
        }
    }


    override fun onTick(time: Int) {
        if (isNotNull(salesIQChat)) {
            val timeOut = salesIQChat!!.timerEndTime
            // A timerEndTime of 0 means no end-chat timer, so the timer layout is left as it is.
            if (timeOut != 0) {
                chatViewHolder.timerLayout.visibility = View.VISIBLE
                val s = resources.getString(R.string.livechat_messages_endchattimer)
                // start is where the "%1$s" placeholder sits in the template, and end adds the
                // digit count of time. For example, with the placeholder at 8 and time 45,
                // characters 8 to 10 are coloured.
                val start = s.indexOf("%1\$s")
                val end = time.toString().length + start
                val finalS = String.format(s, time.toString())


                val spannable = SpannableString(finalS)
                val styleColor = Color.parseColor("#D6473F")
                spannable.setSpan(ForegroundColorSpan(styleColor), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                chatViewHolder.timerTextView.text = spannable
            }
        }

    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        var showMicLayout = true
        // Touches only drive recording while the input is empty. Otherwise onTouch returns false
        // so the touch is not consumed.
        if (isMessageEmpty()) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // When the microphone permission is missing, the down event is consumed without
                // starting a recording. The user either sees the blocked-permission dialog or the
                // permission request.
                if (isNotNull(activity) && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ManifestPermissionUtil.containsBlockPermission(Manifest.permission.RECORD_AUDIO)) {
                        ManifestPermissionUtil.showAndGetAlertDialog(activity, 305, resources.getString(R.string.livechat_permission_microphone)).setOnDismissListener { dialog -> onDialogDismissed(this@ChatFragment, dialog) }
                    } else {
                        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)

                    }
                    return true
                }
                chatViewHolder.recordAudioParentView.visibility = View.VISIBLE
                chatViewHolder.recordButtonIcon.setColorFilter(ResourceUtil.getColorAttribute(chatViewHolder.recordButtonIcon.context, R.attr.siq_chat_input_active_recordiconcolor), PorterDuff.Mode.SRC_ATOP)
                chatViewHolder.inputParentLayout.visibility = View.INVISIBLE
                // audioRecordingState holds the touch-down X and retryCount holds the
                // slide-to-cancel distance, a quarter of the display width.
                audioRecordingState = event.rawX.toInt()
                retryCount = DeviceConfig.getFullDisplayWidth() / 4
                startRecording()
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                if (isNotNull(audioRecorder)) {
                    val dX = event.rawX - event.rawX.toInt()
                    if (dX > 0.5) {
                        audioRecorder?.setAnimate(false)
                    } else {
                        audioRecorder?.setAnimate(true)
                    }
                }
                // Sliding the record button far enough cancels the voice note
                val distance = (audioRecordingState - event.rawX).toInt()
                val isRTL = MobilistenUtil.isRtl()
                if ((isRTL && distance < 0) || !isRTL) {
                    if (distance > 0) {
                        chatViewHolder.recordCancelLayout.x = (-distance).toFloat()
                        // Fades as the slide grows. With a 1080 px display the threshold is 270,
                        // so a 135 px slide gives alpha (270 - 135) / 270 = 0.5, and 270 px or
                        // more reaches 0.
                        val indicatorAlpha = ((retryCount - Math.abs(distance)).toFloat()) / (retryCount)
                        // Once alpha reaches zero, or while status is 4, an active recording is
                        // cancelled instead of faded.
                        if (indicatorAlpha > 0 && salesIQChat?.status != 4) {
                            chatViewHolder.recordCancelLayout.alpha = indicatorAlpha
                        } else if (recording) {
                            try {
                                if (isNotNull(activity)) {
                                    // A vibration failure is only logged, so the cancel still goes
                                    // ahead.
                                    val vibrator = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    vibrator.vibrate(VibrationEffect.createOneShot(150, 10))
                                }
                            } catch (e: Exception) {
                                LiveChatUtil.log(e)
                            }
                            stopRecording()
                            resetRecordingTimer()
                            // A synthetic ACTION_UP is sent to sendLayout after the cancel so the
                            // press gesture ends there.
                            val upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0)
                            chatViewHolder.sendLayout.dispatchTouchEvent(upEvent)
                        }
                    } else {
                        chatViewHolder.recordCancelLayout.x = 0f
                        chatViewHolder.recordCancelLayout.alpha = 1f
                    }
                } else {
                    chatViewHolder.recordCancelLayout.x = 0f
                    chatViewHolder.recordCancelLayout.alpha = 1f
                }
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Read before stopRecording() so the send decision reflects whether recording was
                // running when the finger lifted.
                val recordingOn = recording
                stopRecording()
                // Only recordings with at least one tenth on the record timer are sent. Shorter
                // ones just reset the layout.
                if (recordingOn && getRecordTenths() >= 1) {
                    // With status 4 the recording is discarded and nothing is shared.
                    if (salesIQChat?.status == 4) {
                        resetRecordingLayout()
                        resetRecordingTimer()
                        return true
                    }
                    var srcFile: File? = null
                    if (isNotNull(attachmentUri?.path)) {
                        srcFile = File(attachmentUri?.path)
                        MediaScannerConnection.scanFile(activity, arrayOf<String?>(srcFile.absolutePath), null) { path, uri -> onFilePicked(path, uri) }
                    }
                    val mimeType = MobilistenUtil.File.getMimeType(attachmentUri)
                    val fileName = ImageUtils.getFileNameFromUri(attachmentUri)
                    // The display name is cut at the last underscore and given ".mp3". For
                    // example, "voice_123.wav" becomes "voice.mp3", and "clip.wav" with no
                    // underscore becomes "clip.wav.mp3".
                    var _index = fileName.lastIndexOf("_")
                    if (_index < 0) _index = fileName.length
                    val nameWithoutExtension = fileName.substring(0, _index)
                    val ext = ".mp3"
                    val name = nameWithoutExtension + ext
                    try {
                        val time = LDChatConfig.getServerTime()
                        var newFile: File? = null
                        if (srcFile != null) {
                            val name2 = srcFile.nameWithoutExtension
                            var _index = name2.lastIndexOf("_")
                            if (_index < 0) _index = name2.length
                            // The stem before the last underscore gets the server time appended.
                            // For example, /dir/voice_12.wav at time 1700 becomes
                            // /dir/voice_1700.mp3.
                            val s1 = srcFile.parentFile?.absolutePath + "/" + name2.substring(0, _index) + "_" + time + ext
                            newFile = File(s1)
                        }
                        newFile?.createNewFile()
                        if (newFile != null && srcFile != null && srcFile.exists()) {
                            srcFile.renameTo(newFile)
                        }
                        // A size of 0 is sent when no source file path was available.
                        shareFile(null, newFile, mimeType, newFile?.length()
                                ?: 0, name, time, true)
                    } catch (e: Exception) {
                        LiveChatUtil.log(e)
                    }
                }
                resetRecordingTimer()
                resetRecordingLayout()
            }
        } else {
            showMicLayout = false
        }
        return showMicLayout
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any failure while building the chat view leaves the screen through onBackPressed instead
        // of showing a half-built view.
        try {
            initChatView()
        } catch (e: Throwable) {
            onBackPressed()
        }
    }


    /**
     * When the waiting timer runs out, the visitor is reported as missed.
     */
    override fun onWaitingTimerFinish() {
        MissedVisitor(salesIQChat?.visitorid, true).request()
    }
}
