/*
 * One event source for upload status, shared by the whole process. update stores the user and
 * posts a map of status and user id to the Dart listener on the main looper, so it can be called
 * from any thread. save resends the current user with "saved", and clear sends "cleared" with no
 * user.
 */
package net.braretro.mobile.hlx.googlefit

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/**
 * The activity-upload session: the user it is for. Each change of status
 * reaches Dart on `flutter.native/activityUploader/status` as {"status", "userId"}.
 */
class SessionStore private constructor() : EventChannel.StreamHandler {
    private var events: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var userId: String? = null

    /** Keeps the session as it stands before new credentials replace it. */
    fun save() {
        update("saved", userId)
    }

    fun clear() {
        update("cleared", null)
    }

    fun update(status: String, userId: String?) {
        // The user is stored first, so a later save() sends the same user again.
        this.userId = userId
        val event = mapOf("status" to status, "userId" to userId)
        // The sink is read when the post runs, so events sent while no one listens are dropped,
        // not queued.
        mainHandler.post { events?.success(event) }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    companion object {
        private val instance = SessionStore()

        @JvmStatic
        fun getInstance(): SessionStore = instance
    }
}
