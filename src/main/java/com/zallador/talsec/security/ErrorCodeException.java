/*
 * Checked exception that carries an integer error code alongside its message and optional cause,
 * read back through getErrorCode.
 */
package com.zallador.talsec.security;

import androidx.annotation.NonNull;

public class ErrorCodeException extends Exception {
    public final int errorCode;
    /**
     * Two predefined negative codes; errorCode itself is final and set once by whichever
     * constructor runs.
     */
    public static final int ERROR_CODE_PRIMARY = -4441;
    public static final int ERROR_CODE_SECONDARY = -4443;

    public ErrorCodeException(int errorCode, @NonNull String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCodeException(int errorCode, @NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
