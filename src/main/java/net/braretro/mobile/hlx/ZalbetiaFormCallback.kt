package net.braretro.mobile.hlx

import com.zalbetia.digital.mobilesdk.MDExternalError
import com.zalbetia.digital.mobilesdk.MDResultCallback

import l.b.d.a.j_2

class ZalbetiaFormCallback(private val result: j_2.d) : MDResultCallback {

  /**
   * The code "000" is shared with init, so only details tells the two failures apart.
   */
  override fun onError(error: MDExternalError) {
    var errorCode = "000"
    var message = error.message
    result.error(errorCode, message, "Failed while opening zalbetia form")
  }
  override fun onSuccess() {
    result.success("true")
  }
}
