package com.zallador.talsec.security;

/**
 * Utility for comparing the decoded form of an encoded string with a candidate value.
 */
public final class StringMatcher {

    public static boolean matchesDecoded(String hex, String candidate) {
        return candidate.equals(StringDecoder.xorDecode(StringDecoder.hexToBytes(hex)));
    }
}
