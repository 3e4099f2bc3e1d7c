/*
 * Runs a set of root and hooking probes in the background and folds them into one CheckResult.
 * runCheck goes through scheduleCheck, which wraps collectThreats in measure and hands the outcome
 * to reportResult. Each probe records findings through reportThreat or addEvent. It signals its
 * outcome either as a boolean or by returning one of two shared marker arrays, DETECTED_MARKER or
 * CLEAR_MARKER, which callers compare by reference. Names, messages and paths are held encoded and
 * turned back into text through StringDecoder or this class's own repeating-key xorDecode.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class RootThreatDetector extends PassiveCheck {
    public static final String TAG;
    public static final String DECODED_HEX_TEXT_1;
    public static final String DECODED_HEX_TEXT_2;
    public static final String DECODED_HEX_TEXT_3;
    public static final String DECODED_HEX_TEXT_4;
    public static final String DECODED_HEX_TEXT_5;
    public static final String DECODED_HEX_TEXT_6;
    public static final String DECODED_HEX_TEXT_7;
    public static final String DECODED_TEXT;
    /**
     * Sentinel results of the byte[] probes; they are compared with == and !=, so they must stay
     * distinct instances and a probe must hand one of them back unchanged, not a copy.
     */
    public static final byte[] CLEAR_MARKER;
    public static final byte[] DETECTED_MARKER;
    public static final byte[] TARGET_CLASS_NAME;
    public static final byte[] FIRST_TARGET_METHOD;
    public static final byte[] SECOND_TARGET_METHOD;
    public static final byte[] LIBRARY_MARKER;
    /**
     * Encoded method names that findNativeHookMethods skips when it looks for native methods.
     */
    public static final byte[] ALLOWED_NATIVE_METHOD_1;
    public static final byte[] ALLOWED_NATIVE_METHOD_2;
    public static final byte[] ALLOWED_NATIVE_METHOD_3;
    public static final byte[] ALLOWED_NATIVE_METHOD_4;
    public static final byte[] ALLOWED_NATIVE_METHOD_5;
    public static final byte[] ALLOWED_NATIVE_METHOD_6;
    public static final byte[] ALLOWED_NATIVE_METHOD_7;
    public static final byte[] ALLOWED_NATIVE_METHOD_8;
    public static final byte[] ALLOWED_NATIVE_METHOD_9;
    public static final byte[] ALLOWED_NATIVE_METHOD_10;
    public static final byte[] ALLOWED_NATIVE_METHOD_11;
    public static final byte[] ALLOWED_NATIVE_METHOD_12;
    public static final byte[] ALLOWED_NATIVE_METHOD_13;
    public static final byte[] ALLOWED_NATIVE_METHOD_14;
    public static final byte[] PRIMARY_PACKAGE_NAME;
    public static final byte[] SECONDARY_PACKAGE_NAME;
    public static final byte[] COUNTED_FRAME_CLASS;
    public static final byte[] FRAME_CLASS_NAME;
    public static final byte[] FRAME_METHOD_NAME;
    /**
     * Key for xorDecode, applied cyclically across the encoded bytes.
     */
    public static final byte[] XOR_KEY;

    static {
        DECODED_TEXT = StringDecoder.decryptHex("");
        DECODED_HEX_TEXT_1 = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        DECODED_HEX_TEXT_2 = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        DECODED_HEX_TEXT_3 = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        DECODED_HEX_TEXT_4 = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        DECODED_HEX_TEXT_5 = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        DECODED_HEX_TEXT_6 = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        DECODED_HEX_TEXT_7 = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        TAG = RootThreatDetector.class.getSimpleName();
        XOR_KEY = new byte[0];
        DETECTED_MARKER = new byte[0];
        CLEAR_MARKER = new byte[0];
        PRIMARY_PACKAGE_NAME = new byte[0];
        SECONDARY_PACKAGE_NAME = new byte[0];
        COUNTED_FRAME_CLASS = new byte[0];
        FRAME_CLASS_NAME = new byte[0];
        FRAME_METHOD_NAME = new byte[0];
        TARGET_CLASS_NAME = new byte[0];
        FIRST_TARGET_METHOD = new byte[0];
        SECOND_TARGET_METHOD = new byte[0];
        LIBRARY_MARKER = new byte[0];
        ALLOWED_NATIVE_METHOD_1 = new byte[]{-74};
        ALLOWED_NATIVE_METHOD_2 = new byte[]{-75};
        ALLOWED_NATIVE_METHOD_3 = new byte[]{-76};
        ALLOWED_NATIVE_METHOD_4 = new byte[]{-77};
        ALLOWED_NATIVE_METHOD_5 = new byte[]{-78};
        ALLOWED_NATIVE_METHOD_6 = new byte[]{-79};
        ALLOWED_NATIVE_METHOD_7 = new byte[]{-80};
        ALLOWED_NATIVE_METHOD_8 = new byte[]{-65};
        ALLOWED_NATIVE_METHOD_9 = new byte[]{-66};
        ALLOWED_NATIVE_METHOD_10 = new byte[]{-67};
        ALLOWED_NATIVE_METHOD_11 = new byte[]{-68};
        ALLOWED_NATIVE_METHOD_12 = new byte[0];
        ALLOWED_NATIVE_METHOD_13 = new byte[]{-83};
        ALLOWED_NATIVE_METHOD_14 = new byte[]{-82};
    }

    /**
     * Tells the base class this check is neither synchronous nor part of startup.
     */
    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public boolean isStartupCheck() {
        return false;
    }

    public RootThreatDetector(@NonNull SecurityEngine securityEngine, @NonNull BitFlags bitFlags, @NonNull ConfigHolder configHolder) {
        super(securityEngine, bitFlags, configHolder);
    }

    @Override
    public void runCheck(@NonNull Context appContext) {
        scheduleCheck(appContext);
    }

    /**
     * All probes run inside the lambda given to measure, and its return value is what reportResult
     * receives.
     */
    public void scheduleCheck(@NonNull Context context) {
        super.reportResult(measure(() -> {
            return collectThreats(context);
        }));
    }

    @NonNull
    private CheckResult collectThreats(@NonNull Context context) {
        // Relational operators bind tighter than |, so this reads as (package marker differs from
        // CLEAR_MARKER) | hook | su | debugger. The non-short-circuit | makes every probe run and
        // record its events even after an earlier one fired.
        boolean packageOrNativeDetected = CLEAR_MARKER != checkInstalledPackages(context) | checkHookFramework() | checkSuBinary() | isDebugDetected();
        // The dex probe joins the root verdict here; it still runs when earlier probes already
        // returned true.
        boolean rootDetected = packageOrNativeDetected | checkDexPayload(context) == DETECTED_MARKER;
        boolean stackTraceDetected = checkStackTrace() == DETECTED_MARKER;
        // checkSignature returns CLEAR_MARKER, so this flag follows the stack trace probe alone.
        boolean hookDetected = checkSignature(context) == DETECTED_MARKER | stackTraceDetected;
        boolean mapsDetected = checkProcessMaps() == DETECTED_MARKER;

        // The first argument is false when any root signal fired, and the second is false when the
        // hook or maps signal fired; the third is always true.
        return new CheckResult(!rootDetected, !(hookDetected | mapsDetected), true);
    }

    /**
     * Scans the given class names that start with a decoded prefix, loads each by name and reports
     * every declared native method whose name is not excluded. A class that cannot be loaded is
     * recorded with addError and the scan goes on. Once any method is reported, the result stays
     * DETECTED_MARKER.
     */
    public final byte[] findNativeHookMethods(@NonNull Set<String> nativeLibs) {
        List<String> excludedMethodNames = Arrays.asList(decodeString(ALLOWED_NATIVE_METHOD_1), decodeString(ALLOWED_NATIVE_METHOD_12), decodeString(ALLOWED_NATIVE_METHOD_3), decodeString(ALLOWED_NATIVE_METHOD_2), decodeString(ALLOWED_NATIVE_METHOD_5), decodeString(ALLOWED_NATIVE_METHOD_4), decodeString(ALLOWED_NATIVE_METHOD_6), decodeString(ALLOWED_NATIVE_METHOD_7), decodeString(ALLOWED_NATIVE_METHOD_8), decodeString(ALLOWED_NATIVE_METHOD_9), decodeString(ALLOWED_NATIVE_METHOD_10), decodeString(ALLOWED_NATIVE_METHOD_11), decodeString(ALLOWED_NATIVE_METHOD_13), decodeString(ALLOWED_NATIVE_METHOD_14));
        byte[] sb = CLEAR_MARKER;
        Iterator<String> it = nativeLibs.iterator();
        while (true) {
            if (!it.hasNext()) {
                return sb;
            }
            String lib = it.next();
            if (lib.startsWith(StringDecoder.decryptHex(""))) {
                try {
                    Class<?> clz = Class.forName(lib);
                    Method[] declaredMethods = clz.getDeclaredMethods();
                    for (Method m : declaredMethods) {
                        if (!excludedMethodNames.contains(m.getName()) && Modifier.isNative(m.getModifiers())) {
                            reportThreat(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")) + clz.getCanonicalName() + StringDecoder.xorDecode(StringDecoder.hexToBytes("")) + m.getName());
                            sb = DETECTED_MARKER;
                        }
                    }
                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                    addError(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), e.getMessage());
                }
            }
        }
    }

    /**
     * Fires only when count is exactly 2. checkStackTrace calls it after each increment, so three
     * matching frames pass 1, 2 and 3 and give one report, at 2.
     */
    public final byte[] checkStackDepth(byte[] sb, int count) {
        if (count == 2) {
            reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            sb = DETECTED_MARKER;
        }
        return sb;
    }

    /**
     * Like the two filters below, it returns DETECTED_MARKER when both the class and the method
     * match, and otherwise hands sb back untouched, so a detection from an earlier frame is never
     * reset to clear.
     */
    public final byte[] filterStackFrameByMethod(byte[] sb, @NonNull StackTraceElement ste) {
        if (ste.getClassName().equals(decodeString(TARGET_CLASS_NAME)) && ste.getMethodName().equals(decodeString(SECOND_TARGET_METHOD))) {
            reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            sb = DETECTED_MARKER;
        }
        return sb;
    }

    public final byte[] filterStackFrame(byte[] sb, @NonNull StackTraceElement ste) {
        if (ste.getClassName().equals(decodeString(FRAME_CLASS_NAME)) && ste.getMethodName().equals(decodeString(FRAME_METHOD_NAME))) {
            reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            sb = DETECTED_MARKER;
        }
        return sb;
    }

    /**
     * Uses the same target class as filterStackFrameByMethod but matches FIRST_TARGET_METHOD, so
     * the two filters report different callers.
     */
    public final byte[] filterCallerFrame(byte[] sb, @NonNull StackTraceElement ste) {
        if (ste.getClassName().equals(decodeString(TARGET_CLASS_NAME)) && ste.getMethodName().equals(decodeString(FIRST_TARGET_METHOD))) {
            reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            sb = DETECTED_MARKER;
        }
        return sb;
    }

    /**
     * Tests each mapped library path for two decoded substrings. A path containing both is
     * reported twice, and any hit leaves the result at DETECTED_MARKER.
     */
    public final byte[] checkMappedLibraries(@NonNull Set<String> libs) {
        byte[] sb = CLEAR_MARKER;
        String frida1 = decodeString(SECONDARY_PACKAGE_NAME);
        String frida2 = decodeString(LIBRARY_MARKER);
        for (String lib : libs) {
            if (frida1 != null) {
                if (lib.contains(frida1)) {
                    reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")) + lib);
                    sb = DETECTED_MARKER;
                }
            }
            if (frida2 != null) {
                if (lib.contains(frida2)) {
                    reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")) + lib);
                    sb = DETECTED_MARKER;
                }
            }
        }
        return sb;
    }

    /**
     * Returns CLEAR_MARKER without reading the context, so it never adds a detection.
     */
    public final byte[] checkSignature(@NonNull Context context) {
        return CLEAR_MARKER;
    }

    /**
     * Thin wrapper that records a finding through addEvent under the given check id.
     */
    public final void reportThreat(String checkId, String threat) {
        addEvent(checkId, threat);
    }

    public final byte[] checkStackTrace() {
        byte[] sb = CLEAR_MARKER;
        try {
            // The index is out of range, so the catch block inspects the current stack trace.
            byte b = sb[DETECTED_MARKER.length + 1 - sb.length * DETECTED_MARKER.length];
            return new byte[]{b, b, b};
        } catch (Exception e) {
            int callerFrameCount = 0;
            for (StackTraceElement ste : e.getStackTrace()) {
                // Only frames of COUNTED_FRAME_CLASS raise the counter. Every frame then passes
                // through all three filters, each taking the previous result so an earlier hit is
                // kept.
                if (ste.getClassName().equals(decodeString(COUNTED_FRAME_CLASS))) {
                    callerFrameCount++;
                    sb = checkStackDepth(sb, callerFrameCount);
                }
                sb = filterStackFrame(sb, ste);
                sb = filterCallerFrame(sb, ste);
                sb = filterStackFrameByMethod(sb, ste);
            }
            return sb;
        }
    }

    /**
     * True only when the random value drawn in [0, CLEAR_MARKER.length) is positive and installed
     * is false.
     */
    public final boolean randomCheck(boolean installed) {
        return new Random().nextInt(CLEAR_MARKER.length) > 0 && !installed;
    }

    public final byte[] checkInstalledPackages(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        byte[] sb = CLEAR_MARKER;
        // The decoded names are kept in fixed order: index 0 holds PRIMARY_PACKAGE_NAME and index
        // 1 holds SECONDARY_PACKAGE_NAME.
        ArrayList<String> installedPackageNames = new ArrayList<>(2);
        installedPackageNames.add(decodeString(PRIMARY_PACKAGE_NAME));
        installedPackageNames.add(decodeString(SECONDARY_PACKAGE_NAME));
        boolean shouldBreak = true;

        // GET_META_DATA asks for each application's meta-data, but only packageName is read here.
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (applicationInfo.packageName.equals(installedPackageNames.get(0))) {
                reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
                // Each matching package is reported and clears shouldBreak, so the loop below is
                // entered calling randomCheck(false).
                shouldBreak = false;
            }
            if (applicationInfo.packageName.equals(installedPackageNames.get(1))) {
                reportThreat(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
                shouldBreak = false;
            }
            // Entered only for a listed package. With shouldBreak false, it repeats until
            // randomCheck returns true, then sets DETECTED_MARKER, flips shouldBreak to true and
            // leaves. For example, with one match: report, shouldBreak false, loop until a
            // positive draw, result DETECTED_MARKER.
            while (installedPackageNames.contains(applicationInfo.packageName)) {
                if (randomCheck(shouldBreak) || shouldBreak) {
                    sb = DETECTED_MARKER;
                    shouldBreak = !shouldBreak;
                    break;
                }
            }
        }
        return sb;
    }

    /**
     * Looks for a dex file at a fixed path. If it exists, the file is loaded with a DexClassLoader
     * that writes optimized output to an app-private directory and uses the system class loader as
     * parent, and a no-argument method on TARGET_CLASS_NAME is called. A non-null return is
     * reported with its toString text, and the method is invoked a second time to build that
     * message. Any exception is logged and the result stays CLEAR_MARKER.
     */
    public final byte[] checkDexPayload(@NonNull Context context) {
        byte[] sb = CLEAR_MARKER;
        try {
            File dexFile = new File(StringDecoder.decryptHex(""));
            if (dexFile.exists()) {
                DexClassLoader classLoader = new DexClassLoader(dexFile.getPath(), context.getDir(StringDecoder.decryptHex(""), Context.MODE_PRIVATE).getPath(), null, ClassLoader.getSystemClassLoader());
                Class<?> clz = classLoader.loadClass(decodeString(TARGET_CLASS_NAME));
                Method method = clz.getDeclaredMethod(StringDecoder.decryptHex(""));
                // setAccessible lets a private or otherwise inaccessible method be invoked.
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                // invoke(null) needs a static method; an instance method would throw and land in
                // the catch.
                if (method.invoke(null) != null) {
                    reportThreat(StringDecoder.decryptHex(""), StringDecoder.decryptHex("") + method.invoke(null).toString());
                    sb = DETECTED_MARKER;
                }
            }
        } catch (Exception e) {
            logError(StringDecoder.decryptHex(""), e);
        }
        return sb;
    }

    /**
     * Like checkHookFramework and checkSuBinary, it asks NativeSecurityChecks, records an event on
     * a hit and returns the boolean to collectThreats.
     */
    public final boolean isDebugDetected() {
        if (NativeSecurityChecks.isDebuggerAttached()) {
            addEvent(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            return true;
        }
        return false;
    }

    public final boolean checkHookFramework() {
        if (NativeSecurityChecks.isHookFrameworkLoaded()) {
            addEvent(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            return true;
        }
        return false;
    }

    public final boolean checkSuBinary() {
        if (NativeSecurityChecks.hasSuBinary()) {
            addEvent(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            return true;
        }
        return false;
    }

    /**
     * Reads a per-process file whose path is built around myPid and collects the last
     * space-separated token of each line ending with either of two decoded suffixes. That set goes
     * to checkMappedLibraries, and the HashSet drops repeats so each library is checked once.
     */
    public final byte[] checkProcessMaps() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(StringDecoder.decryptHex("") + android.os.Process.myPid() + StringDecoder.decryptHex("")));
            HashSet<String> libs = new HashSet();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (line.endsWith(StringDecoder.decryptHex("")) || line.endsWith(StringDecoder.decryptHex(""))) {
                    // Takes the text after the final space; a line with no space yields the whole
                    // line, since -1 + 1 is 0.
                    libs.add(line.substring(line.lastIndexOf(' ') + 1));
                }
            }
            byte[] checkMappedLibraries = checkMappedLibraries(libs);
            closeQuietly(reader);
            return checkMappedLibraries;
        } catch (Exception e) {
            logError(StringDecoder.decryptHex(""), e);
            byte[] sb = CLEAR_MARKER;
            closeQuietly(reader);
            return sb;
        } catch (Throwable th) {
            closeQuietly(reader);
            throw th;
        }
    }

    /**
     * Null is ignored, and a failing close is logged rather than thrown so it cannot override the
     * caller's result.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logError(StringDecoder.decryptHex(""), e);
            }
        }
    }

    /**
     * Falls back to the exception's simple class name when it has no message; for example, a bare
     * NullPointerException is recorded as NullPointerException.
     */
    public final void logError(String tag, Exception e) {
        String message = e.getMessage();
        if (message == null) {
            message = e.getClass().getSimpleName();
        }
        addError(tag, message);
    }

    public final String decodeString(byte[] encoded) {
        return new String(xorDecode(encoded), StandardCharsets.UTF_8);
    }

    /**
     * The output has the input's length. Byte i is XORed with XOR_KEY[i % key length], so with a
     * 3-byte key the byte at index 4 uses key byte 1.
     */
    public final byte[] xorDecode(byte[] encoded) {
        byte[] result = new byte[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            result[index] = (byte) (encoded[index] ^ XOR_KEY[index % XOR_KEY.length]);
        }
        return result;
    }

    /**
     * Opens the APK at sourceDir as a DexFile and collects every class name it lists. On
     * IOException the error is logged and whatever was gathered, possibly nothing, is returned.
     */
    public final Set<String> listDexEntries(@NonNull ApplicationInfo applicationInfo) {
        DexFile dexFile;
        HashSet<String> dexEntries = new HashSet<>();
        try {
            dexFile = new DexFile(applicationInfo.sourceDir);
            Enumeration<String> dexContent = dexFile.entries();
            while (dexContent.hasMoreElements()) {
                dexEntries.add(dexContent.nextElement());
            }
            dexFile.close();
        } catch (IOException e) {
            logError(StringDecoder.decryptHex(""), e);
        }
        return dexEntries;
    }
}
