// Stand-in for the fingerprint-android library (com.fingerprintjs, not served): ids from the device's settings and build.
package com.fingerprintjs.android.fingerprint

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

class DeviceIdResult(val androidId: String, val mediaDrmId: String)

class Fingerprinter(private val context: Context) {
    enum class Version { V_3 }

    @SuppressLint("HardwareIds")
    fun getDeviceId(version: Version, listener: (DeviceIdResult) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The mediaDrmId here is a SHA-256 of the Android ID and Build.SERIAL, but the library
        // reads it from MediaDrm.
        listener(DeviceIdResult(androidId, sha256(androidId + Build.SERIAL)))
    }

    fun getFingerprint(version: Version, listener: (String) -> Unit) {
        listener(sha256(listOf(Build.FINGERPRINT, Build.MANUFACTURER, Build.MODEL, Build.HARDWARE).joinToString("|")))
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

object FingerprinterFactory {
    @JvmStatic
    fun create(context: Context): Fingerprinter = Fingerprinter(context)
}
