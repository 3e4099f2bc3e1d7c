/*
 * Looks for signs that the app is running on an emulated device and reports the outcome in three
 * groups: device, telephony and properties. The device group compares Build fields against pattern
 * lists in StringTable and looks for listed directories. The telephony group looks for a substring
 * in SIM and line identifiers. The properties group runs shell lookups for listed system
 * properties. scan also asks EmulatorChecker for signature matches, then wraps the combined flags
 * in a CheckResult that goes through measure and reportResult. Each hit is recorded on the
 * inherited state through addEvent or addJson as the checks run.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Analyzes app and system data for signs of emulation. Checks attributes like product, manufacturer, brand, device,
 * model, hardware, and fingerprint against known emulator patterns. It also verifies telephony details (e.g., phone
 * number, SIM serial) and selected system properties.
 */

public class DeviceThreatChecker extends ToggleCheck {
    /**
     * Constructs a new DeviceThreatChecker with the specified security engine, bit flags, and configuration settings.
     *
     * @param securityEngine the security engine to associate with this check
     * @param flags bit flags defining runtime options or behaviors
     * @param configSnapshot configuration settings for security checks
     */
    public DeviceThreatChecker(SecurityEngine securityEngine, BitFlags flags, ConfigHolder configSnapshot) {
        super(securityEngine, flags, configSnapshot);
    }

    /**
     * These static forwarders pass their arguments unchanged to the matching instance method and
     * return its result. scan reaches checkProduct through one of them and calls the other checks
     * directly.
     */
    public static void callAddEvent(DeviceThreatChecker deviceThreatChecker, String key, String value) {
        deviceThreatChecker.addEvent(key, value);
    }

    public static void callAddJson(DeviceThreatChecker deviceThreatChecker, String key, JSONObject json) {
        deviceThreatChecker.addJson(key, json);
    }

    public static boolean callCheckProduct(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkProduct();
    }

    public static boolean callCheckTelephony(DeviceThreatChecker deviceThreatChecker, Context context) {
        return deviceThreatChecker.checkTelephony(context);
    }

    public static boolean callCheckManufacturer(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkManufacturer();
    }

    public static boolean callCheckBrand(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkBrand();
    }

    public static boolean callCheckDevice(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkDevice();
    }

    public static boolean callCheckModel(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkModel();
    }

    public static boolean callCheckHardware(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkHardware();
    }

    public static boolean callCheckFingerprint(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkFingerprint();
    }

    public static boolean callCheckDirectories(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkDirectories();
    }

    public static boolean callCheckProperties(DeviceThreatChecker deviceThreatChecker) {
        return deviceThreatChecker.checkProperties();
    }

    /**
     * Executes a security scan by performing emulation checks against the provided application context.
     *
     * @param context the application context used to perform system checks during the scan
     */
    @Override
    public void runCheck(Context context) {
        // Starts the whole scan, so its outcome is delivered through reportResult inside scan and
        // not returned here.
        scan(context);
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkLine1Number(TelephonyManager telephonyManager) {
        // containsValue returns false for a null line number, so a device without one is not
        // flagged. The number is read again for the event text.
        if (!containsValue(telephonyManager.getLine1Number(), StringDecoder.decryptHex(""))) {
            return false;
        }
        addEvent(StringDecoder.decryptHex(StringDecoder.xorDecode("")), telephonyManager.getLine1Number());
        return true;
    }

    /**
     * The loop does not break on a match, so every equal entry in values adds its own event. For
     * example, with values {"a","b","a"} and output "a", it records two events and returns true.
     * If nothing is equal, it returns false and records nothing.
     */
    public final boolean matchesExpected(NamedValues namedValues, String output) {
        boolean matched = false;
        for (String expected : namedValues.values) {
            if (output.equals(expected)) {
                addEvent(StringDecoder.decryptHex(""), namedValues.name + StringDecoder.decryptHex(StringDecoder.xorDecode("")) + output);
                matched = true;
            }
        }
        return matched;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkTelephony(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        // A null manager makes the result false without querying anything. The || chain stops at
        // the first identifier that matches, so at most one telephony event is recorded per call.
        return telephonyManager != null && (checkLine1Number(telephonyManager) || checkSubscriberId(telephonyManager)
                || checkSimSerial(telephonyManager) || checkVoiceMail(telephonyManager));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkSimSerial(TelephonyManager telephonyManager) {
        // Same guard as the line-number check: a null serial is not flagged, and a hit records the
        // serial read a second time.
        if (!containsValue(telephonyManager.getSimSerialNumber(), StringDecoder.decryptHex(""))) {
            return false;
        }
        addEvent(StringDecoder.decryptHex(StringDecoder.xorDecode("")), telephonyManager.getSimSerialNumber());
        return true;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkVoiceMail(TelephonyManager telephonyManager) {
        if (!containsValue(telephonyManager.getVoiceMailNumber(), StringDecoder.decryptHex(""))) {
            return false;
        }
        addEvent(StringDecoder.decryptHex(StringDecoder.xorDecode("")), telephonyManager.getVoiceMailNumber());
        return true;
    }

    /**
     * This null guard lets every telephony getter feed in values that may be absent. Matching is a
     * case-sensitive substring test.
     */
    public final boolean containsValue(String value, String part) {
        if (value == null) {
            return false;
        }
        return value.contains(part);
    }

    /**
     * Returns at the first pattern found as a case-sensitive substring, so at most one event is
     * added. For example, with PRODUCT "foo_bar" and patterns {"baz","bar"}, "baz" misses and
     * "bar" hits, giving one event with "bar" and true.
     */
    public final boolean checkProduct() {
        for (String pattern : StringTable.productPatterns) {
            if (Build.PRODUCT.contains(pattern)) {
                addEvent(StringDecoder.decryptHex(""), pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-hit rule as checkProduct, applied to Build.MANUFACTURER.
     */
    public final boolean checkManufacturer() {
        for (String pattern : StringTable.manufacturerPatterns) {
            if (Build.MANUFACTURER.contains(pattern)) {
                addEvent(StringDecoder.decryptHex(""), pattern);
                return true;
            }
        }
        return false;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public final boolean checkSubscriberId(TelephonyManager telephonyManager) {
        // Same null-safe substring test as the other telephony checks, here on the subscriber id.
        if (!containsValue(telephonyManager.getSubscriberId(), StringDecoder.decryptHex(""))) {
            return false;
        }
        addEvent(StringDecoder.decryptHex(StringDecoder.xorDecode("")), telephonyManager.getSubscriberId());
        return true;
    }

    /**
     * Same first-hit rule, applied to Build.HARDWARE.
     */
    public final boolean checkHardware() {
        for (String pattern : StringTable.hardwarePatterns) {
            if (Build.HARDWARE.contains(pattern)) {
                addEvent(StringDecoder.decryptHex(""), pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-hit rule, applied to Build.FINGERPRINT.
     */
    public final boolean checkFingerprint() {
        for (String pattern : StringTable.fingerprintPatterns) {
            if (Build.FINGERPRINT.contains(pattern)) {
                addEvent(StringDecoder.decryptHex(""), pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-hit rule, applied to Build.BRAND.
     */
    public final boolean checkBrand() {
        for (String pattern : StringTable.brandPatterns) {
            if (Build.BRAND.contains(pattern)) {
                addEvent(StringDecoder.decryptHex(""), pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-hit rule, applied to Build.DEVICE.
     */
    public final boolean checkDevice() {
        for (String pattern : StringTable.devicePatterns) {
            if (Build.DEVICE.contains(pattern)) {
                addEvent(StringDecoder.decryptHex(""), pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-hit rule, applied to Build.MODEL.
     */
    public final boolean checkModel() {
        for (String pattern : StringTable.modelPatterns) {
            if (Build.MODEL.contains(pattern)) {
                addEvent(StringDecoder.decryptHex(""), pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the Build checks, this one goes through every entry. Because it uses |=, one hit does
     * not stop the later lookups, and each entry can add its own events.
     */
    public final boolean checkProperties() {
        NamedValues[] entries = StringTable.systemProperties;
        boolean flagged = false;
        for (NamedValues namedValues : entries) {
            String prefix = StringDecoder.decryptHex("");
            // Each lookup is a shell command built from the decoded prefix and the property name.
            // A null result is skipped, so the entry counts as not flagged.
            String output = ShellExecutor.executeOrNull(prefix + namedValues.name);
            if (output != null) {
                // Entries without expected values are flagged as soon as the lookup returns anything.
                flagged |= namedValues.values == null ? reportNonEmpty(namedValues, output) : matchesExpected(namedValues, output);
            }
        }
        return flagged;
    }

    /**
     * An empty lookup result returns false without an event. Any other text records the property
     * name, not its value.
     */
    public final boolean reportNonEmpty(NamedValues namedValues, String output) {
        if (output.isEmpty()) {
            return false;
        }
        addEvent(StringDecoder.decryptHex(""), namedValues.name);
        return true;
    }

    public final boolean checkUser() {
        // Tests Build.USER for a decoded substring, then records a fixed pair of decoded strings.
        if (!Build.USER.contains(StringDecoder.decryptHex(""))) {
            return false;
        }
        addEvent(StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")));
        return true;
    }

    /**
     * Returns at the first listed path that exists and is a directory. The event does not include
     * which path matched.
     */
    public final boolean checkDirectories() {
        for (String path : StringTable.directories) {
            File file = new File(path);
            try {
                if (file.exists() && file.isDirectory()) {
                    addEvent(StringDecoder.decryptHex(""), StringDecoder.decryptHex(""));
                    return true;
                }
            } catch (SecurityException ignored) {
            }
        }
        return false;
    }

    public final TelephonyManager getTelephonyManager(Context context) {
        // Returns null on API 29 and above, or when the permission is not granted. checkTelephony
        // then treats the telephony group as not flagged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || context.checkSelfPermission(StringDecoder.decryptHex("")) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(StringDecoder.decryptHex(StringDecoder.xorDecode("")));
    }

    public void scan(@NonNull Context context) {
        super.reportResult(measure(new CheckBase.Task() {
            @Override
            public CheckResult run() {
                // The non-short-circuit | makes every Build and directory check run and record its
                // own event, even after an earlier one has returned true.
                boolean deviceFlagged = DeviceThreatChecker.callCheckProduct(DeviceThreatChecker.this) | DeviceThreatChecker.this.checkManufacturer() | DeviceThreatChecker.this.checkBrand() | DeviceThreatChecker.this.checkDevice() | DeviceThreatChecker.this.checkModel() | DeviceThreatChecker.this.checkHardware() | DeviceThreatChecker.this.checkFingerprint() | DeviceThreatChecker.this.checkDirectories();
                boolean telephonyFlagged = DeviceThreatChecker.this.checkTelephony(context);
                boolean propertiesFlagged = DeviceThreatChecker.this.checkProperties();
                // Only the first signature match is recorded, as its assumed brand and its JSON
                // form. The rest of the list is ignored.
                List<EmulatorChecker.DeviceSignature> matches = new EmulatorChecker().findMatches();
                if (!matches.isEmpty()) {
                    DeviceThreatChecker.this.addEvent(StringDecoder.decryptHex(""), matches.get(0).assumedEmulatorBrand());
                    DeviceThreatChecker.this.addJson(StringDecoder.decryptHex(StringDecoder.xorDecode("")), matches.get(0).toJson());
                    // This test decides which group a signature match counts against: properties
                    // when it holds, device otherwise.
                    if (StringMatcher.matchesDecoded("", StringDecoder.decryptHex(StringDecoder.xorDecode("")))) {
                        propertiesFlagged = true;
                    } else {
                        deviceFlagged = true;
                    }
                }
                // Each argument is the negation of a flag, so it is true when that group found
                // nothing.
                return new CheckResult(!deviceFlagged, !telephonyFlagged, !propertiesFlagged);
            }
        }));
    }

}
