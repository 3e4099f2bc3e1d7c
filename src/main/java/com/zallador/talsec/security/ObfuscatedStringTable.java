/*
 * Holds string constants produced by StringDecoder, as a few single values and several arrays.
 * Every value is decoded once, in declaration order, when the class is first initialized, and is
 * then shared by all readers. BASE_NAME goes straight to decryptHex as a string, while every other
 * entry is first converted by hexToBytes and passed to the byte overload. If any decode throws,
 * class initialization fails and every later access to the class fails as well.
 */
package com.zallador.talsec.security;

/**
 * Table of encoded string constants.
 */
public final class ObfuscatedStringTable {

    /**
     * Decoded from its string directly, unlike every other constant here, which goes through
     * hexToBytes first.
     */
    public static final String BASE_NAME = StringDecoder.decryptHex("");
    /**
     * NAME_B through NAME_F share the two-step decode, and each is a single value rather than a
     * list.
     */
    public static final String NAME_B = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_C = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_D = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_E = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    public static final String NAME_F = StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    /**
     * Three entries. As with every array here, only the reference is final: any caller can
     * overwrite an element, and since the array is shared, every other reader then sees the
     * changed value.
     */
    public static final String[] SU_FILE_NAMES = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    /**
     * Three entries, decoded in the listed order during class initialization, so index 0 always
     * holds the first listed value.
     */
    public static final String[] BINARY_DIRS = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    /**
     * Six entries, built with the same two-step decode as the lists around it.
     */
    public static final String[] BINARY_FILES = {
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
            StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
    };
    /**
     * Sixteen entries, the longest list after ROOT_APP_NAMES; decoding has already happened by the
     * time the array is read, so a loop over it does no further StringDecoder work.
     */
    public static final String[] SEARCH_DIRS = {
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
    /**
     * Twelve entries, all decoded during class initialization along with the rest of the table.
     */
    public static final String[] SYSTEM_PATHS = {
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
    /**
     * Fifty-two entries, all decoded during class initialization even if a caller only reads a
     * few, so this list accounts for most of the decoding cost of first touching the class.
     */
    public static final String[] ROOT_APP_NAMES = {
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
    /**
     * Zero length: a loop over it does nothing, and any index, even 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] NAMES_M = new String[0];
}
