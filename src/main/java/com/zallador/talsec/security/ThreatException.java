/*
 * Error carrying one of the numeric codes below for a threat or storage failure, with a message
 * and an optional cause.
 */
package com.zallador.talsec.security;

public class ThreatException extends ErrorCodeException {

    /**
     * Each code is distinct and negative, so callers can tell the kind of failure from the code
     * alone.
     */
    public static final int ERROR_ROOT = -8881;
    public static final int ERROR_HOOK = -8882;
    public static final int ERROR_DEBUGGER = -8883;
    public static final int ERROR_EMULATOR = -8884;
    public static final int ERROR_TAMPER = -8885;

    public static final int ERROR_SIGNATURE = -8886;

    public static final int ERROR_STORAGE = -8887;

    public ThreatException(final int errCode, final String errMessage) {
        super(errCode, errMessage);
    }

    public ThreatException(final int errCode, final String errMessage, final Throwable cause) {
        super(errCode, errMessage, cause);
    }
}
