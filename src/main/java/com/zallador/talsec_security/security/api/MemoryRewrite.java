package com.zallador.talsec_security.security.api;

import java.security.SecureRandom;

public final class MemoryRewrite {

    /** Overwrites data that is no longer needed with random bytes. */
    public static void rewriteWithRandomness(byte[] data) {
        // Fills the whole array in place; its length stays the same, and an empty array is left
        // unchanged.
        new SecureRandom().nextBytes(data);
    }
}
