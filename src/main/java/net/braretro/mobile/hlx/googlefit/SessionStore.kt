package net.braretro.mobile.hlx.googlefit

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/**
 * The activity-upload session: its last status and the user it was for. Each change of status
 * reaches Dart on `flutter.native/activityUploader/status` as {"status", "userId"}.
 */
class SessionStore private constructor() : EventChannel.StreamHandler {
    private var events: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    var status: String = "idle"
        private set
    var userId: String? = null
        private set

    /** Keeps the session as it stands before new credentials replace it. */
    fun save() {
        update("saved", userId)
    }

    fun clear() {
        update("cleared", null)
    }

    fun update(status: String, userId: String?) {
        this.status = status
        this.userId = userId
        val event = mapOf("status" to status, "userId" to userId)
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
