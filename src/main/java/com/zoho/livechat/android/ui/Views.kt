package com.zoho.livechat.android.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog

/** The pager of the image viewer. */
class ImagePager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)

/** Lists the request log lines and asks whether to send them; [onClick] gets the button pressed. */
class RequestLogDialog(private val activity: Activity?, private val onClick: (DialogInterface, Int) -> Unit) {
    private var logs: List<String> = emptyList()

    fun init(logs: List<String>) { this.logs = logs }

    fun showDialog(): AlertDialog? {
        val activity = activity ?: return null
        return MobilistenAlertDialog.getAlertDialogBuilder(activity)
            .setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_1, logs), null)
            .setPositiveButton(R.string.livechat_common_ok) { dialog, which -> onClick(dialog, which) }
            .setNegativeButton(R.string.livechat_requestlog_negative_button) { dialog, which -> onClick(dialog, which) }
            .show()
    }
}
