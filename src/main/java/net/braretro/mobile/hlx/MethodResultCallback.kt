/*
 * Adapts a Flutter method channel reply into a (value, error) callback, turning errors, missing
 * handlers and unusable replies into Throwables.
 */
package net.braretro.mobile.hlx

import io.flutter.plugin.common.MethodChannel

class MethodResultCallback(
        private val callback: (String?, Throwable?) -> Unit,
        private val method: String
            ): MethodChannel.Result {

    override fun error(code: String?, message: String?, details: Any?) {
        callback(null, Throwable(code))
    }

    override fun notImplemented() {
        callback(null, Throwable("$method Not Implemented"))
    }

    override fun success(result: Any?) {
        // A null or non-String reply becomes the marker "URT" and then an unknown-type error; an
        // empty string asks for a retry.
        when (val response = result as? String ?: "URT") {
            "" -> callback(null, Throwable("call failed, try again"))
            "URT" -> callback(null, Throwable("unknown response type $result"))
            else -> callback(response, null)
        }
    }
}
