package com.zallador.talsec.security;

/**
 * Table of encoded string constants.
 */
public final class ObfuscatedStringTable {

    public static final String BASE_NAME = StringDecoder.decryptHex("");
    public static final String NAME_B = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_C = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_D = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_E = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_F = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String[] NAMES_G = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    public static final String[] NAMES_H = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    public static final String[] NAMES_I = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    public static final String[] NAMES_J = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    public static final String[] NAMES_K = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    public static final String[] NAMES_L = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    public static final String[] NAMES_M = new String[0];
}
