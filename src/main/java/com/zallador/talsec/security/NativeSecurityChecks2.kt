package com.zallador.talsec.security

import com.zallador.talsec_security.security.Natives

object NativeSecurityChecks2 {

    @JvmStatic
    fun nativeCheckC(): Boolean {
        return Natives.c()
    }
    @JvmStatic
    fun nativeCheckJ(): Boolean {
        return Natives.j()
    }
    @JvmStatic
    fun nativeCheckL(): Boolean {
        return Natives.l()
    }
}
