/*
 * Implements FitnessService on top of FitnessAccount. Credentials and the ready callback live in
 * the companion, so they carry over when getSharedInstance builds a manager for another activity.
 * authorize either calls back at once or launches sign-in, whose result the activity must pass to
 * handleActivityResult; on success that grants access and runs access(), which calls back and
 * uploads. Each step reports a status through SessionStore: configured, denied, uploading, then
 * uploaded or failed.
 */
package net.braretro.mobile.hlx.googlefit

import android.app.Activity
import android.content.Intent
import fit.service.FitnessAccount
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Google Fit access: authorize() shows the consent screen unless access was granted; once access
 * is granted, access() calls the ready callback and, with credentials configured, uploads the
 * day's steps to `apiBase/activity`, reporting the upload's status through SessionStore.
 */
class GoogleFitManager(private val activity: Activity) : FitnessService {

    override fun configure(userId: String?, apiBase: String?, apiKey: String?, apiHash: String?) {
        // An empty apiBase, apiKey or apiHash (a token refresh) keeps the value configured before.
        val before = credentials
        // Null and empty both count as empty. Example: configuring base B, key K and hash H, then
        // again with an empty key, takes the new base and hash and keeps K. userId is always
        // replaced, even by null.
        credentials = Credentials(userId, apiBase.orEmpty().ifEmpty { before?.apiBase }, apiKey.orEmpty().ifEmpty { before?.apiKey },
            apiHash.orEmpty().ifEmpty { before?.apiHash })
        // The user is announced before any authorization happens.
        SessionStore.getInstance().update("configured", userId)
    }

    override fun authorize() {
        // When already authorized, no consent screen is shown and the callback runs directly,
        // without an upload.
        if (FitnessAccount.isAuthorized(activity)) {
            readyCallback?.invoke()
        } else {
            // The result reaches the activity with REQUEST_OAUTH and must be forwarded to
            // handleActivityResult.
            activity.startActivityForResult(FitnessAccount.signInIntent(activity), REQUEST_OAUTH)
        }
    }

    override fun access() {
        if (!FitnessAccount.isAuthorized(activity)) {
            return
        }
        readyCallback?.invoke()
        // Uploads only when a base is configured. A missing key or hash is then sent as an empty
        // header.
        credentials?.takeIf { !it.apiBase.isNullOrEmpty() }?.let { upload(it) }
    }

    override fun clear() {
        // Credentials live in the companion, so clearing them here affects every manager instance,
        // before FitnessAccount.revoke runs.
        credentials = null
        FitnessAccount.revoke(activity)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored.
        if (requestCode != REQUEST_OAUTH) {
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            FitnessAccount.grant(activity)
            access()
        } else {
            // Anything but RESULT_OK, including a cancelled screen, reports denied for the
            // configured user.
            SessionStore.getInstance().update("denied", credentials?.userId)
        }
    }

    private fun upload(credentials: Credentials) {
        val store = SessionStore.getInstance()
        // Steps are read on the calling thread, before the background thread starts, so only the
        // network exchange leaves it.
        val body = JSONObject().put("userId", credentials.userId).put("steps", FitnessAccount.readSteps(activity))
        store.update("uploading", credentials.userId)
        // The request runs on a new thread because Android throws on network access from the main
        // thread.
        Thread {
            val status = try {
                val connection = URL(credentials.apiBase + "/activity").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-Api-Key", credentials.apiKey ?: "")
                connection.setRequestProperty("X-Api-Hash", credentials.apiHash ?: "")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode completes the exchange. Any 2xx code counts as uploaded,
                // while other codes and any exception while connecting, writing or reading give
                // failed.
                if (connection.responseCode in 200..299) "uploaded" else "failed"
            } catch (e: Exception) {
                "failed"
            }
            // Sent from the background thread; SessionStore posts the event to the main thread
            // itself.
            store.update(status, credentials.userId)
        }.start()
    }

    private data class Credentials(val userId: String?, val apiBase: String?, val apiKey: String?, val apiHash: String?)

    companion object {
        const val REQUEST_OAUTH = 1001

        /**
         * Static, so it outlives any manager instance; only the latest callback is kept.
         */
        private var readyCallback: (() -> Unit)? = null
        private var credentials: Credentials? = null
        private var sharedInstance: GoogleFitManager? = null

        @JvmStatic
        fun setReadyCallback(callback: () -> Unit) {
            readyCallback = callback
        }

        /**
         * Builds a new manager whenever the activity differs, so the stored manager never keeps an
         * older activity, while the companion state carries over.
         */
        @JvmStatic
        fun getSharedInstance(activity: Activity): GoogleFitManager =
            sharedInstance?.takeIf { it.activity === activity } ?: GoogleFitManager(activity).also { sharedInstance = it }
    }
}
