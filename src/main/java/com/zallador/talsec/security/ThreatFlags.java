/*
 * Places each flag at a byte index and a bit index from 0 to 7.
 */
package com.zallador.talsec.security;

/**
 * The bits of {@link BitFlags}: one per check result, two bytes.
 */
public final class ThreatFlags {

    public enum Flag {
        SWITCH_CHECK(0, 0),
        SWITCH_SECONDARY_CHECK(0, 1),
        SETTINGS_CHECK(0, 2),
        BASE_THREAT_CHECK(0, 3),
        TOGGLE_CHECK(0, 4),
        SECURITY_CHECK(0, 5),
        BOOLEAN_CHECK(0, 6),
        FLAG_ONE(0, 7),
        /**
         * After FLAG_ONE takes bit 7 of byte 0, numbering continues at byte 1, bit 0, so
         * PASSIVE_CHECK is at byte 1, bit 1.
         */
        FLAG_TWO(1, 0),
        PASSIVE_CHECK(1, 1);

        public final int byteIndex;
        public final int bitIndex;

        Flag(int byteIndex, int bitIndex) {
            this.byteIndex = byteIndex;
            this.bitIndex = bitIndex;
        }
    }
}
