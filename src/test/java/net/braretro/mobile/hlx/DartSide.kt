/*
 * Acts as the Dart end of a FlutterEngine's messenger in JVM tests. call() sends a method call and
 * returns a Reply that the app fills in when it answers, which can happen later, so callers drain
 * the main looper before reading it. listen() installs a handler on an event channel before
 * sending "listen", and collects each event as a Reply. answer() keeps one handler per channel: it
 * records every incoming call and replies from a per-method table that later answers can add to.
 * The companion turns JSON text into the value types the standard codec uses, and prints values
 * back in a JSON-like form.
 */
package net.braretro.mobile.hlx

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plays the Dart side of an engine: calls the app's channels, listens to its event channels,
 * answers the app's calls to Dart and creates platform views. Values are what Dart's standard
 * codec delivers: maps, lists, Integer (Long past 32 bits), Double, Boolean, String, null.
 */
class DartSide(private val engine: FlutterEngine) {
    /**
     * Every channel here uses the engine's Dart messenger, so handlers set by listen() and
     * answer() are the ones incoming messages reach.
     */
    private val messenger = engine.dartExecutor.dartMessenger

    /** A reply as it arrived: "success" with value, "error" with code/message/details, or "notImplemented". */
    class Reply : MethodChannel.Result {
        /**
         * Stays null until success, error or notImplemented is called, so a call the app never
         * answers keeps kind null and prints "no reply".
         */
        var kind: String? = null
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var details: Any? = null
        /**
         * Each result callback overwrites kind, so when the app answers twice, only the last
         * answer remains.
         */
        override fun success(result: Any?) { kind = "success"; value = result }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            kind = "error"; code = errorCode; message = errorMessage; details = errorDetails
        }
        override fun notImplemented() { kind = "notImplemented" }
        /**
         * Values are shown through show(), so a string result "true" prints as success "true",
         * with quotes, as the tests compare it.
         */
        override fun toString() = when (kind) {
            "success" -> "success ${show(value)}"
            "error" -> "error $code: $message (${show(details)})"
            else -> kind ?: "no reply"
        }
    }

    /**
     * Returns at once; the same Reply is filled in whenever the app answers.
     */
    fun call(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        // A new MethodChannel per call is enough; the channel is named only by its string and
        // messenger.
        MethodChannel(messenger, channel).invokeMethod(method, arguments, reply)
        return reply
    }

    /** Starts listening; each event is added to the list as a Reply ("endOfStream" at the end). */
    fun listen(channel: String, onEvent: (Reply) -> Unit = {}): MutableList<Reply> {
        // Synchronized, so an event added from another thread and a read of the list from the test
        // thread are not interleaved.
        val events = java.util.Collections.synchronizedList(mutableListOf<Reply>())
        // Set before "listen" is sent, so events the app emits while handling listen are caught.
        messenger.setMessageHandler(channel) { envelope, _ ->
            val event = Reply()
            // A null envelope marks the end of the stream; any other envelope is passed to
            // MethodChannel.deliver with this event as its result.
            if (envelope == null) event.kind = "endOfStream" else MethodChannel.deliver(envelope, event)
            events.add(event)
            onEvent(event)
        }
        // No result is given for the listen call itself, so its acknowledgement is not recorded.
        messenger.send(channel, MethodCall("listen", null), null)
        return events
    }

    /**
     * channel → method → value; a channel gets a handler only the first time it appears here.
     */
    private val answers = mutableMapOf<String, MutableMap<String, Any?>>()
    /**
     * Every call received on a channel, whatever its method, in order of arrival.
     */
    private val recorded = mutableMapOf<String, MutableList<MethodCall>>()

    /** Answers the app's calls of method on channel with a success reply; returns the calls received there. */
    fun answer(channel: String, method: String, value: Any?): MutableList<MethodCall> {
        // The same list is returned on every answer for a channel, so it also holds calls made
        // before a later answer was added.
        val calls = recorded.getOrPut(channel) { mutableListOf() }
        // getOrPut installs the handler only on first use; later answers only add to or overwrite
        // byMethod, which the handler reads at call time.
        answers.getOrPut(channel) {
            mutableMapOf<String, Any?>().also { byMethod ->
                messenger.setMessageHandler(channel) { message, reply ->
                    val call = message as MethodCall
                    calls.add(call)
                    val result = MethodChannel.resultOf(reply)
                    // containsKey and not a null check, so answering a method with null still
                    // replies success(null); any method without an answer replies notImplemented.
                    if (byMethod.containsKey(call.method)) result.success(byMethod[call.method]) else result.notImplemented()
                }
            }
        }[method] = value
        // The list grows as the app calls, so callers can keep it and check it after later steps.
        return calls
    }

    /**
     * Builds the view through the engine's platform view registry with the given viewType and
     * creation arguments.
     */
    fun view(context: Context, viewType: String, arguments: Any?): PlatformView =
        engine.platformViewRegistry.createView(context, viewType, arguments)

    companion object {
        /** JSON text as Dart's standard codec would deliver it. */
        fun json(text: String): Any? = text.trim().let { if (it.isEmpty()) null else decode(JSONArray("[$it]").get(0)) }

        // Wrapping the text in "[...]" lets bare scalars parse: "42" becomes 42 and "\"a\""
        // becomes "a". Whole numbers within 32 bits become Int, so 2 gives Int 2, while 5000000000
        // stays Long; other numbers become Double, so 0.5 gives 0.5.
        private fun decode(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = decode(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(decode(value.get(i))) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            is Number -> if (value is Int) value else value.toDouble()
            else -> value
        }

        // JSON-like text for printing: strings are quoted, maps and lists are printed recursively,
        // arrays are printed as lists, and a ByteArray prints only its length, for example
        // bytes(3).
        fun show(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${JSONObject.quote(it.key.toString())}: ${show(it.value)}" }
            is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is Array<*> -> show(value.toList())
            is ByteArray -> "bytes(${value.size})"
            else -> value.toString()
        }
    }
}
