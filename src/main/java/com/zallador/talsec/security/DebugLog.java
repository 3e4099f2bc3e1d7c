/*
 * isEnabled ignores both of its arguments and returns BuildConstants.DEBUG.
 */
package com.zallador.talsec.security;

public final class DebugLog {

    public static boolean isEnabled(String tag, String name) {
        return BuildConstants.DEBUG;
    }
}
