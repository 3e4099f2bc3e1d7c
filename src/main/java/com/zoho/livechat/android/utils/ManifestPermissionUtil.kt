/*
 * Records permissions as blocked in the shared preferences from DeviceConfig, and builds the
 * dialog that opens the app's system settings page. addBlockPermission stores a new set made of
 * the stored one plus the permission, and containsBlockPermission reads that set back. Without
 * preferences, nothing is stored and no permission counts as blocked.
 */
package com.zoho.livechat.android.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.common.ui.dialogs.MobilistenAlertDialog

/** Permissions the visitor denied for good, and the dialog that sends them to the settings. */
object ManifestPermissionUtil {
    /**
     * Returns an empty set when there are no preferences or no stored entry, so callers never see
     * null.
     */
    private fun blocked() = DeviceConfig.getPreferences()?.getStringSet("blocked_permissions", emptySet()) ?: emptySet()

    @JvmStatic fun containsBlockPermission(permission: String) = permission in blocked()

    @JvmStatic fun addBlockPermission(permission: String) {
        // Adding an element to a set builds a new set, so a permission added twice is stored once.
        DeviceConfig.getPreferences()?.edit()?.putStringSet("blocked_permissions", blocked() + permission)?.apply()
    }

    /** Shows [message]; its button opens the app's settings page. [requestCode] names the request. */
    @JvmStatic fun showAndGetAlertDialog(activity: Activity?, requestCode: Int, message: String?): AlertDialog {
        // A null activity throws here, before any dialog is built.
        val builder = MobilistenAlertDialog.getAlertDialogBuilder(activity!!)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.livechat_common_ok) { _, _ ->
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        }
        // show() displays the dialog and returns it, so the caller can dismiss it later.
        return builder.show()
    }
}
