package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.ui.ChatViewHolder
import com.zoho.livechat.android.ui.ChatWaitingTimer
import com.zoho.livechat.android.ui.EndChatTimer
import com.zoho.livechat.android.ui.QueueTimer
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.FormMessageAPIListener
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ResourceUtil
import com.zoho.livechat.android.utils.WavAudioRecorder
import com.zoho.salesiqembed.ktx.isNotNull
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    MessagesItemClickListener,
    EndChatTimerListener,
    View.OnTouchListener,
    MessagesWidgetListener,
    FormMessageAPIListener, QueueTimerListener, ChatWaitingTimerListener {

    lateinit var chatViewHolder: ChatViewHolder


    var layoutManager: LinearLayoutManager? = null
    var messagesAdapter: MessagesAdapter? = null
    var salesIQChat: SalesIQChat? = null

    private var handler: Handler? = null
    var endChatTimer: EndChatTimer? = null
    var queueTimer: QueueTimer? = null
    var chatWaitingTimer: ChatWaitingTimer? = null
    private var audioRecorder: WavAudioRecorder? = null
    private var attachmentUri: Uri? = null
    private var recording = false
    private var audioRecordingState = 0
    private var retryCount = 0
    private var recordStartTime: Long = 0
    private var recordDurationSeconds: Int =0
    private var isChatEnded = false
    private var recordAudioHandler: RecordAudioHandler? = null
    private var attachmentDialog: androidx.appcompat.app.AlertDialog? = null
    private val chatWaitTimeoutSeconds = 0



    /**
     * Picks the mic or send icon, then enables or disables taps on the send area.
     */
    private fun updateSendButton(force : Boolean) {
        val shouldSendTypingEvent = shouldSendTypingEvent()
        val isFileShareAvailable = isFileShareAvailable()
        val isVoiceShareAvailable = isVoiceMessageAvailable()

        if (isVoiceShareAvailable) {
            chatViewHolder.sendButton.setImageResource(R.drawable.salesiq_vector_mic)
            if (context.isNotNull()) {
                // The mic icon stays visible when file sharing is off. Only its tint changes, to
                // the disabled color.
                val color: Int = if (isFileShareAvailable) R.attr.siq_chat_input_recordiconcolor else R.attr.siq_chat_input_record_disabled_icon_color
                chatViewHolder.sendButton.drawable.setColorFilter(ResourceUtil.getColorAttribute(context, color), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            if (context.isNotNull()) {
                val drawable = LiveChatUtil.changeDrawableColor(context, R.drawable.salesiq_vector_send, ResourceUtil.getColorAttribute(context, R.attr.siq_message_send_button_icon_color))
                chatViewHolder.sendButton.setImageDrawable(drawable)
            }
        }

        // Because && binds tighter than ||, the send area is tappable only when force is false and
        // either voice plus file sharing or typing events are allowed. A true force always
        // disables it.
        if (isVoiceShareAvailable && isFileShareAvailable && !force || shouldSendTypingEvent && !force) {
            chatViewHolder.sendLayout.setOnClickListener(this)
            chatViewHolder.sendLayout.setOnTouchListener(this)

            LiveChatUtil.applySelectableItemBackground(chatViewHolder.sendLayout)
            chatViewHolder.sendButton.alpha = 1f
        } else {
                // The disabled state drops both listeners, clears the ripple background and dims
                // the icon to 52% opacity. The enabled branch restores all three.
                chatViewHolder.sendLayout.setOnClickListener(null)
                chatViewHolder.sendLayout.setOnTouchListener(null)

                chatViewHolder.sendLayout.setBackgroundResource(0)
                chatViewHolder.sendButton.alpha = .52f
        }
    }


    private fun showShareConfirmation(
        fileName: String,
        fileType: String?,
        fileUri: InputStream?,
        fileSize: Long
    ) {
        // Runs in the fragment's lifecycleScope, so the IO step and the overlay setup are
        // cancelled with the fragment's lifecycle.
        lifecycleScope.launch {
            try {
                // If activity is null, this cast throws. The outer catch logs it and no preview is
                // shown.
                val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val backLayout = inflater.inflate(R.layout.siq_image_preview, null)
                val imagePreview = backLayout.findViewById<ZoomableImageView>(R.id.siq_imagepreview)
                val cancelButton = backLayout.findViewById<ImageView>(R.id.siq_imgpreview_back)
                val sendLayout = backLayout.findViewById<FrameLayout>(R.id.siq_imagepreview_send_layout)
                sendLayout.background = ResourceUtil.getBackgroundShape(
                    1,
                    ResourceUtil.getColorAttribute(sendLayout.context, R.attr.siq_chat_screenshot_preview_icon_background_color)
                )
                backLayout.findViewById<ImageView>(R.id.siq_imagepreview_send_icon).setImageDrawable(
                    LiveChatUtil.changeDrawableColor(sendLayout.context, R.drawable.salesiq_vector_send, Color.WHITE)
                )

                val previewTitle = backLayout.findViewById<TextView>(R.id.siq_imgpreview_title)
                val typefaceSpan = CustomTypefaceSpan(DeviceConfig.getRegularFont())
                var spannableString = SpannableString(previewTitle.context.getString(R.string.livechat_messages_sharescreenshot))
                spannableString.setSpan(typefaceSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                previewTitle.text = spannableString

                // Ref holders let prepareImageFile fill in the file and drawable on the IO
                // dispatcher. They are read back on the main thread after withContext returns.
                val file = Ref.ObjectRef<File>()
                // Taken once, so the same timestamp goes to both prepareImageFile and
                // sendFileMessage.
                val currentDate = LDChatConfig.getServerTime()
                var windowManager: WindowManager? = null

                // A null fileType counts as non-image and gets the generic file icon.
                if (fileType?.contains("image") != true) {
                    val spannableStringFile = SpannableString(previewTitle.context.getString(R.string.livechat_messages_option_sharefile))
                    spannableStringFile.setSpan(CustomTypefaceSpan(DeviceConfig.getRegularFont()), 0, spannableStringFile.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    previewTitle.text = spannableStringFile

                    imagePreview.setImageDrawable(AppCompatResources.getDrawable(imagePreview.context, R.drawable.salesiq_fileicon))
                } else {
                    val spannableStringImage = SpannableString(previewTitle.context.getString(R.string.livechat_messages_shareimage))
                    spannableStringImage.setSpan(CustomTypefaceSpan(DeviceConfig.getRegularFont()), 0, spannableStringImage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    previewTitle.text = spannableStringImage

                    val backgroundDrawable = Ref.ObjectRef<Drawable>()
                    // The file and its preview drawable are prepared off the main thread
                    withContext(Dispatchers.IO) {
                        prepareImageFile(file, fileUri, fileName, currentDate, backgroundDrawable)
                    }
                    // If no drawable was produced, the preview keeps the layout's default content.
                    backgroundDrawable.element?.let {
                        imagePreview.setImageDrawable(it)
                    }
                }

                val param = WindowManager.LayoutParams().apply {
                    height = DeviceConfig.getDeviceHeight()
                    width = DeviceConfig.getDeviceWidth()
                    type = WindowManager.LayoutParams.TYPE_APPLICATION
                    // NOT_FOCUSABLE leaves key input with the activity window. NOT_TOUCH_MODAL
                    // lets touches outside the overlay reach windows behind it.
                    flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                }

                // With a safe cast, a missing window manager means the overlay is never added and
                // both buttons only call through null.
                windowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                windowManager?.addView(backLayout, param)

                cancelButton.setOnClickListener {
                    windowManager?.removeViewImmediate(backLayout)
                }

                sendLayout.setOnClickListener {
                    // The overlay is removed before sending, so it closes even if sendFileMessage
                    // throws. The catch keeps that failure inside the click handler.
                    windowManager?.removeViewImmediate(backLayout)
                    try {
                        sendFileMessage(fileUri, file.element as File, fileType, fileSize, fileName, currentDate)
                    } catch (e: Throwable) {
                        LiveChatUtil.log(e)
                    }
                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
        }
    }

    companion object {

        /**
         * Both dialog buttons take the theme's colorAccent attribute. AlertDialog.getButton
         * returns null until the dialog is shown, so this must run after show().
         */
        private fun setDialogButtonColors(dialog: androidx.appcompat.app.AlertDialog, function: ChatFragment, dialogInterface: DialogInterface) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.getColorAttribute(function.context, R.attr.colorAccent))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.getColorAttribute(function.context, R.attr.colorAccent))
        }

        /**
         * Same as above, but the color comes from the activity's accent color rather than the
         * context attribute.
         */
        private fun setDialogAccentColors(dialog: androidx.appcompat.app.AlertDialog, function: ChatFragment, dialogInterface: DialogInterface?) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtil.fetchAccentColor(function.activity))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourceUtil.fetchAccentColor(function.activity))
        }


        /**
         * On denial, a toast is shown when the system still offers a rationale. Otherwise, as
         * after "don't ask again", the alert dialog is shown instead.
         */
        private fun onCameraPermissionResult(
            fragment: ChatFragment,
            isGranted: Boolean
        ) {
            if (isGranted) {
                fragment.takePicture()
            } else {
                if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    val message: String = fragment.resources.getString(R.string.livechat_permission_camera_denied)
                    MobilistenUtil.showToast(message, Toast.LENGTH_SHORT)
                } else {
                    ManifestPermissionUtil.showAndGetAlertDialog(fragment.activity, 305, fragment.resources.getString(R.string.livechat_permission_camera))
                }
            }
        }
    }

}
