/*
 * Gives some ThreatFlags.Flag constants second names in two groups; each field holds the same enum
 * instance, so == against the flag itself is true.
 */
package com.zallador.talsec.security;

public final class FlagNames {

    public static final class Keys {
        public static final ThreatFlags.Flag SETTINGS_CHECK = ThreatFlags.Flag.SETTINGS_CHECK;
        public static final ThreatFlags.Flag SWITCH_CHECK = ThreatFlags.Flag.SWITCH_CHECK;
        public static final ThreatFlags.Flag SWITCH_SECONDARY_CHECK = ThreatFlags.Flag.SWITCH_SECONDARY_CHECK;
    }

    public static final class FlagNameSet {
        /**
         * These names use lower camel case; securityCheck is SECURITY_CHECK and flagTwo is
         * FLAG_TWO.
         */
        public static final ThreatFlags.Flag booleanCheck = ThreatFlags.Flag.BOOLEAN_CHECK;
        public static final ThreatFlags.Flag flagOne = ThreatFlags.Flag.FLAG_ONE;
        public static final ThreatFlags.Flag flagTwo = ThreatFlags.Flag.FLAG_TWO;
        public static final ThreatFlags.Flag securityCheck = ThreatFlags.Flag.SECURITY_CHECK;
    }
}
