/*
 * Handles the chat screen's activity results and follow-up requests for attachments, choosing a
 * branch by request code. A camera result (1) uses the capture Uri cached in SalesIQCache. It
 * refreshes and scans that file, processes the image off the main thread, and then either uploads
 * it or sends a share-file question, depending on the chat state. A picker result (0) measures and
 * opens the chosen Uri on IO and passes it to the fragment on Main. Code 301 opens the system
 * picker with code 0, and 302 re-checks camera permission before taking a picture.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ManifestPermissionUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Request codes: 1 is the camera capture, 0 is the file picker result,
 * 301 opens the picker and 302 follows a camera permission request.
 */
internal suspend fun onActivityResultCoroutine(
    fragment: ChatFragment,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
) {
    // Each code is handled on its own, and any code not listed here is ignored.
    when (requestCode) {
        1 -> {
            // A cancelled capture or a missing cached Uri skips all of the work below.
            if (resultCode == Activity.RESULT_OK && isNotNull(SalesIQCache.cameraimageuri)) {
                fragment.activity?.contentResolver?.notifyChange(
                    SalesIQCache.cameraimageuri,
                    null
                )
                // The file is looked up on disk by the name taken from the cached Uri, so a failed
                // lookup passes on as a null path and a null name.
                val fileFromDisk = withContext(Dispatchers.IO) {
                    ImageUtils.getFileFromDisk(ImageUtils.getFileNameFromUri(SalesIQCache.cameraimageuri))
                }
                // Scanning makes the new photo visible to media providers; the completion callback
                // is empty, so nothing waits for the scan.
                MediaScannerConnection.scanFile(
                    fragment.context,
                    arrayOf(fileFromDisk?.absolutePath),
                    null
                ) { _, _ ->

                }
                try {
                    val capturedMimeType =
                        MobilistenUtil.File.getMimeType(SalesIQCache.cameraimageuri)
                    var capturedFileSize = 0L
                    // The server time is both the upload's local id and an input to the generated
                    // file name.
                    val capturedFileLocalId = LDChatConfig.getServerTime()
                    val capturedFileName = fileFromDisk?.name
                    var capturedFile: File? = null
                    // checkImageDimension may return a different file than fileFromDisk. The size
                    // is measured on the returned file and stays 0 when it is null.
                    withContext(Dispatchers.IO) {
                        capturedFile = ImageUtils.checkImageDimension(
                            fileFromDisk,
                            ImageUtils.getFileName(
                                capturedFileName,
                                capturedFileLocalId
                            )
                        )
                        capturedFileSize = capturedFile?.length() ?: 0L
                    }
                    try {
                        // The limit is in bytes of the processed file. For example, a
                        // 60,000,000-byte file is deleted and a toast is shown, while a null file
                        // (size 0) passes this check.
                        if (capturedFileSize < 50000000L) {
                            // With no chat, or with status 7 or 6, the photo is not uploaded.
                            // Instead a share-file question starts a chat or is sent as a
                            // proactive or normal question.
                            if (fragment.salesIQChat == null) {
                                val question =
                                    fragment.getString(R.string.livechat_messages_sharefile_ques)
                                fragment.startChatWithQuestion(question)
                                fragment.updateQueueLayout()
                                fragment.handleBottomView()
                            } else if (fragment.salesIQChat !== null && fragment.salesIQChat?.status == 7) {
                                val question =
                                    fragment.getString(R.string.livechat_messages_sharefile_ques)
                                fragment.sendProactiveQuestion(question)
                                fragment.updateQueueLayout()
                                fragment.handleBottomView()
                            } else if (fragment.salesIQChat?.status == 6) {
                                val question =
                                    fragment.getString(R.string.livechat_messages_sharefile_ques)
                                fragment.sendQuestionMessage(question)
                                fragment.updateQueueLayout()
                                fragment.handleBottomView()
                            } else {
                                fragment.handleBottomView()
                                // A file is uploaded only when a chat exists in any other status;
                                // its mime type comes from the original capture Uri.
                                fragment.shareFile(
                                    null,
                                    capturedFile,
                                    capturedMimeType,
                                    capturedFileSize,
                                    capturedFileName,
                                    capturedFileLocalId,
                                    false
                                )
                            }
                        } else {
                            // The oversized processed file is removed from disk, so it is not left
                            // behind.
                            capturedFile?.delete()
                            Toast.makeText(
                                ZohoLiveChat.getApplicationManager()?.application,
                                R.string.mobilisten_file_upload_size_limit_exceeded,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        // Failures from the chat actions or the upload are logged and not
                        // rethrown.
                        LiveChatUtil.log(e)
                    }
                } catch (e: Exception) {
                    // This outer catch covers the mime lookup and the image processing.
                    LiveChatUtil.log(e)
                }
            }

        }

        0 -> {
            if (resultCode == Activity.RESULT_OK) {
                // The whole picker branch runs on IO and switches to Main only for UI calls.
                withContext(Dispatchers.IO) {
                    val uri = data?.data
                    val mimeType = MobilistenUtil.File.getMimeType(uri)
                    val fileName = ImageUtils.getFileNameFromUri(uri)
                    try {
                        // A null Uri gives size 0, which the next check rejects.
                        val fileSize = uri?.let { fragment.getUriSize(it) } ?: 0L

                        // The size must be strictly between 0 and 50,000,000, so empty files get
                        // the size prompt as well.
                        if (fileSize > 0 && fileSize < 50000000L) {
                            val inputStream = fragment.openUriStream(uri)
                            withContext(Dispatchers.Main) {
                                fragment.shareAttachment(fileName, mimeType, inputStream, uri)
                            }
                        }else{
                            withContext(Dispatchers.Main) {
                                fragment.showFileSizeLimitPrompt()
                            }
                        }
                    } catch (e: Exception) {
                        LiveChatUtil.log(e)
                    }
                }
            }

        }

        301 -> {
            if (isNotNull(fragment.activity)) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)

                try {
                    // Request code 0 is the code handled by the picker branch above.
                    fragment.activity?.startActivityForResult(
                        Intent.createChooser(
                            intent,
                            "Select a File to Upload"
                        ), 0
                    )
                } catch (ex: ActivityNotFoundException) {
                    // Shown when no app can handle the chooser.
                    Toast.makeText(fragment.activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        302 -> {
            // Permission is re-checked directly because resultCode and data are not used for this
            // code.
            if (isNotNull(fragment.activity) && ContextCompat.checkSelfPermission(
                    fragment.requireActivity(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                fragment.takePicture()
            }else if (!fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.CAMERA
                )){
                // When the camera permission is denied and no rationale should be shown, it is
                // recorded as blocked.
                ManifestPermissionUtil.addBlockPermission(Manifest.permission.CAMERA)
            }
        }
    }
}
