/*
 * Builds and shows alert dialogs with one fixed AppCompat light alert theme, so callers get the
 * same styling without passing a theme.
 */
package com.zoho.livechat.android.modules.common.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.R as AppCompatR

/** The chat's alert dialogs, in the AppCompat dialog theme. */
object MobilistenAlertDialog {
    @JvmStatic fun getAlertDialogTheme(): Int = AppCompatR.style.Theme_AppCompat_Light_Dialog_Alert

    @JvmStatic fun getAlertDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context, getAlertDialogTheme())

    /**
     * Shows the dialog at once and returns it. Without button text no positive button appears, and
     * a button with a null listener simply dismisses the dialog.
     */
    @JvmStatic fun displayAlertDialog(
        context: Context,
        message: String?,
        positiveButtonText: String? = null,
        positiveButtonClickListener: DialogInterface.OnClickListener? = null,
    ): AlertDialog = getAlertDialogBuilder(context).setMessage(message)
        .setPositiveButton(positiveButtonText, positiveButtonClickListener).show()
}
