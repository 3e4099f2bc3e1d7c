/*
 * Posts JSON to the server on a background dispatcher and reports results through local
 * broadcasts. connect sets the status and, when a reply arrives, stores the server time,
 * broadcasts "wmsconnect" and runs its callback; request wraps post the same way for every other
 * call.
 */
package com.zoho.livechat.android.comm

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.RequestLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** The connection to the chat server: JSON over HTTP to the address that LDChatConfig gives. */
object LiveChatAdapter {
    enum class Status { CONNECTED, CONNECTING, DISCONNECTED }

    /**
     * Only connect changes status, so a failed request elsewhere leaves it as it was.
     */
    private var status = Status.DISCONNECTED
    private val gson = Gson()

    @JvmStatic fun getStatus() = status

    /** Checks that the server answers; [onConnected] runs once it does. */
    @JvmStatic fun connect(onConnected: () -> Unit = {}) {
        // This is set before the coroutine starts, so getStatus reads CONNECTING during the
        // attempt.
        status = Status.CONNECTING
        MobilistenCoroutine.applicationScope.launch {
            val reply = withContext(Dispatchers.IO) { post("connect", mapOf("annonid" to LiveChatUtil.getAnnonID())) }
            // Any null reply, including one caused by a missing server URL, gives DISCONNECTED and
            // skips the callback.
            status = if (reply != null) Status.CONNECTED else Status.DISCONNECTED
            if (reply != null) {
                reply.get("servertime")?.asLong?.let { LDChatConfig.setServerTime(it) }
                broadcast("wmsconnect")
                onConnected()
            }
        }
    }

    /** Posts [body] as JSON to [path]; the reply's JSON, or null when the server can't be reached. */
    @JvmStatic fun post(path: String, body: Map<String, Any?>): JsonObject? {
        // Without a server URL, nothing is sent.
        val base = LDChatConfig.getServerUrl() ?: return null
        // Any exception, from building the URL to parsing the reply, is logged and turned into
        // null.
        return runCatching {
            val connection = URL("$base/$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            RequestLogUtil.add("POST $path ${connection.responseCode}")
            // Codes from 400 up read the error stream, so an error body holding JSON still yields
            // a non-null reply whose error_code errorCode reads.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            stream.bufferedReader().use { gson.fromJson(it.readText(), JsonObject::class.java) }
        }.onFailure { LiveChatUtil.log(it) }.getOrNull()
    }

    /** Posts in the background and hands the reply (null on failure) to [onReply] on the main thread. */
    @JvmStatic fun request(path: String, body: Map<String, Any?>, onReply: (JsonObject?) -> Unit = {}) {
        MobilistenCoroutine.applicationScope.launch {
            val reply = withContext(Dispatchers.IO) { post(path, body) }
            // onReply runs in the application scope after the IO work returns.
            onReply(reply)
        }
    }

    /** Sends a "receivelivechat" broadcast with [message] and [extras] to the chat screen. */
    @JvmStatic fun broadcast(message: String, vararg extras: Pair<String, Any?>) {
        val app = MobilistenInitProvider.application() ?: return
        val intent = Intent("receivelivechat").putExtra("message", message)
        // true stays a boolean extra, null is dropped, and values such as 5 or "abc" become the
        // strings "5" and "abc".
        extras.forEach { (key, value) ->
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                null -> {}
                else -> intent.putExtra(key, value.toString())
            }
        }
        // LocalBroadcastManager delivers the intent only within this process.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
    }
}
