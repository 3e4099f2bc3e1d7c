/*
 * Gathers a device ID result and a fingerprint from the FingerprintJS library and serves them
 * through the TalsecInfoSource getters from one shared instance. The constructor starts both V_3
 * requests; their callbacks store each result and count down a shared two-count latch. Each getter
 * blocks on that latch until both callbacks have fired or a failure has released it. getOrCreate
 * builds the instance lazily.
 */
package com.zallador.talsec.security

import android.content.Context
import com.fingerprintjs.android.fingerprint.DeviceIdResult
import com.zallador.talsec.security.StringDecoder.decryptHex
import com.zallador.talsec.security.StringDecoder.hexToBytes
import com.zallador.talsec.security.StringDecoder.xorDecode
import com.fingerprintjs.android.fingerprint.Fingerprinter
import com.fingerprintjs.android.fingerprint.FingerprinterFactory
import java.util.concurrent.CountDownLatch

class DeviceIdProvider private constructor(context: Context) : TalsecInfoSource {

    /**
     * Reaches zero only after both callbacks have run, so a getter waiting for one value also
     * waits for the other.
     */
    private val readyLatch = CountDownLatch(2)
    private var deviceIdResult: DeviceIdResult? = null
    private var fingerprint: String? = null

    init {
        try {
            val fingerprinter = FingerprinterFactory.create(context)

            fingerprinter.getDeviceId(Fingerprinter.Version.V_3) { result ->
                deviceIdResult = result
                readyLatch.countDown()
            }

            fingerprinter.getFingerprint(Fingerprinter.Version.V_3) { result ->
                fingerprint = result
                readyLatch.countDown()
            }
        } catch (_: Exception) {
            decryptHex("")
            decryptHex("")
            // Release any waiting readers so they do not block forever.
            for (i in 0..readyLatch.count) readyLatch.countDown()
        }
    }

    override fun getMediaDrmId(): String? {
        // Once the latch is open, await returns at once, so a value still null after a failure is
        // returned as null.
        if (deviceIdResult == null) {
            readyLatch.await()
        }
        return deviceIdResult?.mediaDrmId
    }

    override fun getAndroidId(): String? {
        if (deviceIdResult == null) {
            readyLatch.await()
        }
        return deviceIdResult?.androidId
    }

    override fun getFingerprint(): String? {
        if (fingerprint == null) {
            readyLatch.await()
        }
        return fingerprint
    }

    /**
     * Calls each getter, so this blocks until the latch opens.
     */
    override fun toString(): String {
        return decryptHex("") +
                (if (getAndroidId() == null) xorDecode(hexToBytes("")) else getAndroidId()) +
                xorDecode(hexToBytes("")) +
                (if (getMediaDrmId() == null) xorDecode(hexToBytes("")) else getMediaDrmId()) +
                xorDecode(hexToBytes("")) +
                (if (getFingerprint() == null) xorDecode(hexToBytes("")) else getFingerprint()) +
                xorDecode(hexToBytes(""))
    }

    companion object InstanceProvider {
        @Volatile
        private var instance: DeviceIdProvider? = null

        /**
         * Double-checked locking on the volatile field means only the first caller's context is
         * used, and later contexts are ignored.
         */
        fun getOrCreate(context: Context): DeviceIdProvider {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = DeviceIdProvider(context)
                    }
                }
            }

            return instance!!
        }
    }
}
