/*
 * Two outcomes per check: nothing found, or a threat detected.
 */
package com.zallador.talsec.security;

public final class CheckRecord {

    public enum Status {
        OK,
        DETECTED
    }
}
