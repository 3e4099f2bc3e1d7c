package net.braretro.mobile.hlx

import com.zalbetia.digital.mobilesdk.MDExternalError
import com.zalbetia.digital.mobilesdk.MDResultCallback

import l.b.d.a.j_2

class ZalbetiaInitCallback(private val result: j_2.d) : MDResultCallback {

  /**
   * The error code is always "000". A null error is reported as "unknown error".
   */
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
