/*
 * Contract each security check implements: run it, and report whether it runs synchronously and
 * whether it belongs to the startup pass.
 */
package com.zallador.talsec.security;

import android.content.Context;

public interface Check {

    void runCheck(final Context context);
    boolean isSynchronous();

    boolean isStartupCheck();
}
