/*
 * Turns hex text into bytes and XORs them with a repeating key to recover strings. Both String
 * overloads do the same hex-then-XOR work.
 */
package com.zallador.talsec.security;

public class StringDecoder {
    // XOR key applied to the hex-decoded bytes
    public static byte[] key = {};

    public static String decryptHex(String str) {
        return xorDecode(hexToBytes(str));
    }

    public static String decryptHex(byte[] bytes) {
        return xorDecode(bytes);
    }

    public static String xorDecode(String str) {
        return decryptHex(str);
    }

    public static String xorDecode(byte[] encryptedBytes) {
        byte[] decrypted = new byte[encryptedBytes.length];

        for (int i = 0; i < encryptedBytes.length; i++) {
            // The key repeats: with a 3-byte key, byte 4 uses key[1].
            decrypted[i] = (byte) (encryptedBytes[i] ^ key[i % key.length]);
        }

        return new String(decrypted);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            // Two hex digits per byte, high nibble first: "4a" gives 4*16+10 = 74. The input
            // length must be even.
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return bytes;
    }
}
