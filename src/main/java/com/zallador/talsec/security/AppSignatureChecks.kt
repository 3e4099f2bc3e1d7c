package com.zallador.talsec.security

import android.content.Context
import android.util.Pair
import com.zallador.talsec_security.security.Natives
import java.security.cert.X509Certificate

/**
 * Static entry points that forward the signature, package and installer checks
 * to the native layer in [Natives].
 */
object AppSignatureChecks {

    @JvmStatic
    fun checkAppSignature(context: Context, appHashes: Array<String>): Pair<String?, X509Certificate?>? {
        return Natives.a(context, appHashes)
    }

    @JvmStatic
    fun checkAllowedPackages(context: Context, allowedPkgNames: Array<String>): String? {
        return Natives.b(context, allowedPkgNames)
    }

    @JvmStatic
    fun checkInstallerStore(context: Context, allowedStores: Array<String>): String? {
        return Natives.c(context, allowedStores)
    }
}
