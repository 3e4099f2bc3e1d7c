/*
 * Answers a Flutter call once the Zalbetia form opens: "true" on success, or error code "000" with
 * the SDK message.
 */
package net.braretro.mobile.hlx

import com.zalbetia.digital.mobilesdk.MDExternalError
import com.zalbetia.digital.mobilesdk.MDResultCallback

import io.flutter.plugin.common.MethodChannel

class ZalbetiaFormCallback(private val result: MethodChannel.Result) : MDResultCallback {

  override fun onError(error: MDExternalError) {
    result.error("000", error.message, "Failed while opening zalbetia form")
  }
  override fun onSuccess() {
    result.success("true")
  }
}
