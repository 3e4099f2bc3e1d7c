/*
 * Exposes device checks as static JVM methods that each return one Natives call's result
 * unchanged, and the object keeps no state of its own.
 */
package com.zallador.talsec.security

import com.zallador.talsec_security.security.Natives

object NativeSecurityChecks {
    @JvmStatic
    fun isAnyApkPresent(apks: Array<String>): Boolean {
        return Natives.a(apks)
    }

    @JvmStatic
    fun getRootPackages(): Array<String>? {
        return Natives.d()
    }

    @JvmStatic
    fun isDebugSystemBuild(): Boolean {
        return Natives.h()
    }

    @JvmStatic
    fun getStatusCode(): Int {
        return Natives.i()
    }

    @JvmStatic
    fun isDebuggerAttached(): Boolean {
        return Natives.c()
    }
    @JvmStatic
    fun isHookFrameworkLoaded(): Boolean {
        return Natives.j()
    }
    @JvmStatic
    fun hasSuBinary(): Boolean {
        return Natives.l()
    }
}
