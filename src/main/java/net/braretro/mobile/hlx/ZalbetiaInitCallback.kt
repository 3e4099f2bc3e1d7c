/*
 * Answers a Flutter call when Zalbetia init finishes: "true" on success, otherwise error "000"
 * with the SDK message, or "unknown error" when the SDK passes a null error.
 */
package net.braretro.mobile.hlx

import com.zalbetia.digital.mobilesdk.MDExternalError
import com.zalbetia.digital.mobilesdk.MDResultCallback

import io.flutter.plugin.common.MethodChannel

class ZalbetiaInitCallback(private val result: MethodChannel.Result) : MDResultCallback {

  override fun onError(error: MDExternalError?) {
    if(error!=null){
        result.error("000", error.message, "Failed while init zalbetia sdk")
    }else{
        result.error("000", "unknown error", "Failed while init zalbetia sdk")
    }
  }
  override fun onSuccess() {
    result.success("true")
  }
}
