package com.zallador.talsec.security

import com.zallador.talsec_security.security.Natives

object NativeSecurityChecks {
    @JvmStatic
    fun checkApkIntegrity(apks: Array<String>): Boolean {
        return Natives.a(apks)
    }

    @JvmStatic
    fun getAppHashes(): Array<String>? {
        return Natives.d()
    }

    @JvmStatic
    fun isDeviceCompromised(): Boolean {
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
