/*
 * Bridges a chat service and Dart. joinChannel hands this object to ChatService as the listener,
 * and the callbacks store the joined channel and push events to Dart. Every event is delivered
 * through runOnUiThread, because a Flutter event sink must be used on the main thread. Events
 * raised while Dart is not listening are dropped.
 */
package net.braretro.mobile.hlx.chat

import android.app.Activity
import chat.service.ChatService
import io.flutter.plugin.common.EventChannel

/**
 * Joins one chat channel at a time and sends messages to it. What the joined channel carries
 * reaches Dart through the event channel that this is the StreamHandler of: a "joined" event, then
 * a "message" event for each message; failures arrive as error events.
 */
class ChatManager private constructor(private val activity: Activity) : EventChannel.StreamHandler,
    ChatService.Listener {

    private var events: EventChannel.EventSink? = null
    /**
     * Set only by onJoined and never cleared, so after a second join it holds the newest channel.
     */
    private var channel: ChatService.Channel? = null

    fun joinChannel(token: String?, uniqueChannelName: String?) {
        ChatService.join(token, uniqueChannelName, this)
    }

    fun sendMessage(message: String?) {
        // Read once into a local, so the null check and the send use the same channel even if
        // onJoined runs in between.
        val joined = channel
        if (joined == null) {
            onError("No channel joined")
        } else {
            joined.send(this, message)
        }
    }

    override fun onJoined(channel: ChatService.Channel) {
        this.channel = channel
        emit(mapOf("event" to "joined", "channel" to channel.uniqueName))
    }

    override fun onMessage(author: String, body: String?) {
        emit(mapOf("event" to "message", "channel" to channel?.uniqueName, "author" to author, "body" to body))
    }

    override fun onError(message: String) {
        // The sink is read when the posted block runs, so a cancel that comes first drops the
        // error.
        activity.runOnUiThread { events?.error("CHAT_ERROR", message, null) }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    private fun emit(event: Map<String, Any?>) {
        activity.runOnUiThread { events?.success(event) }
    }

    companion object {
        /**
         * One instance per process, bound to the first activity passed; later calls return it even
         * for a different activity.
         */
        private var sharedInstance: ChatManager? = null

        @JvmStatic
        fun getSharedInstance(activity: Activity): ChatManager =
            sharedInstance ?: ChatManager(activity).also { sharedInstance = it }
    }
}
