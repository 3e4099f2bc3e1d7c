/*
 * Adds nothing to ErrorCodeException: both constructors hand the error code, the message and the
 * optional cause straight to it.
 */
package com.zallador.talsec.security;

public class KeyOperationException extends ErrorCodeException {

    public KeyOperationException(int errorCode, String message) {
        super(errorCode, message);
    }

    public KeyOperationException(int errorCode, String message, Exception cause) {
        super(errorCode, message, cause);
    }
}
