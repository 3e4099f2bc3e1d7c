package com.zallador.talsec.security

import com.zallador.talsec_security.security.Natives

/**
 * Passes the report data to the native layer ([Natives]) and returns the resulting bytes.
 */
object NativeReportBridge {
    @JvmStatic
    fun sendEncryptedReport(data: String, endpointUrl: String?, apiKey: String?, dir: String?): ByteArray {
        return Natives.a(data, endpointUrl, apiKey, dir)
    }
}
