/*
 * Collects a snapshot of device state in its constructor. It runs each check once: biometric
 * permissions and manager, a global setting, Google Play services, a package lookup, three
 * property reads through ShellExecutor, the security patch, one file's first line and two
 * reflective calls. Each result goes into a final field. Most getters return those stored values,
 * so they reflect the device as it was when the object was built. getBiometricStatus,
 * getDeviceLockStatus and getDeviceInfo instead query their helpers on every call. Several checks
 * catch their own failures and return a fixed fallback string, false or null instead of throwing.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

@SuppressWarnings("PMD.TooManyFields")
public class DeviceSecurityChecks {

    /**
     * Decoded once when the class is initialized and shared by every instance.
     */
    public static final String decodedConstant = StringDecoder.decryptHex("");

    public final KeyguardSecurityHelper keyguardHelper;

    public final DeviceInfoProvider deviceInfo;

    public final boolean globalSettingEnabled;

    /**
     * Null when neither permission tested in the constructor is granted; getBiometricStatus then
     * returns null without calling it.
     */
    public final BiometricManager biometricManager;

    public final boolean playServicesAvailable;

    public final boolean suspiciousPackageFound;

    public final String buildProperty;

    public final String hardwareProperty;

    public final String securityPatch;

    public final String secureProperty;

    public final String reflectionCheckA;

    public final String reflectionCheckB;

    public final String fileLineCheck;

    public DeviceSecurityChecks(final Context context) {

        // Either permission is enough: the manager stays null only when both checks return
        // something other than PERMISSION_GRANTED, so granted plus denied still yields a manager.
        this.biometricManager = (context.checkSelfPermission(StringDecoder.decryptHex("")) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(StringDecoder.decryptHex("")) != PackageManager.PERMISSION_GRANTED) ?
                null : BiometricManager.from(context);
        this.keyguardHelper = KeyguardSecurityHelper.create(context);
        this.deviceInfo = new DeviceInfoProvider(context);
        // The check methods called here are final and read no instance fields, so they work on the
        // half-built object and a subclass cannot replace them while construction is still
        // running.
        this.globalSettingEnabled = isGlobalSettingEnabled(context);
        this.playServicesAvailable = checkPlayServices(context);
        this.suspiciousPackageFound = checkSuspiciousPackage(context);
        this.securityPatch = readSecurityPatch();
        this.buildProperty = readBuildProperty();
        this.secureProperty = readSecureProperty();
        this.hardwareProperty = readHardwareProperty();
        this.fileLineCheck = readFileLineCheck();
        this.reflectionCheckA = invokeBooleanReflection(StringDecoder.decryptHex(""));
        this.reflectionCheckB = invokeBooleanReflection(StringDecoder.decryptHex(""));
    }

    public final int getGlobalSetting(Context context) {
        // Falls back to 0 when the setting is absent, which isGlobalSettingEnabled then reports as
        // false.
        return Settings.Global.getInt(
                context.getContentResolver(),
                StringDecoder.decryptHex(""),
                0
        );
    }

    public String getGlobalSettingEnabledText() {
        // Gives the text "true" or "false" of the value stored at construction, not a fresh read
        // of the setting.
        return String.valueOf(globalSettingEnabled);
    }

    // ==================== Private Methods ====================

    public final String getSystemProperty(final String property) {
        try {
            // Null and empty output are both treated as no result, and any Exception is swallowed,
            // so callers get either non-empty output or the fallback below unless an Error
            // escapes.
            String result = ShellExecutor.executeAndRead(property);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        } catch (Exception e) {
        }
        return StringDecoder.decryptHex("");
    }

    public String getBiometricStatus() {
        if (biometricManager == null) {
            return null;
        }

        try {
            // Only BIOMETRIC_WEAK is tested; result codes not listed, such as
            // BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED or BIOMETRIC_STATUS_UNKNOWN, fall through
            // to the default value.
            return switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                case BiometricManager.BIOMETRIC_SUCCESS ->
                        StringDecoder.decryptHex("");
                // Missing hardware and temporarily unavailable hardware are reported with the same
                // value.
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                     BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                        StringDecoder.decryptHex("");
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                        StringDecoder.decryptHex("");
                default -> StringDecoder.decryptHex("");
            };
        } catch (SecurityException e) {
            // A SecurityException yields the same null as a missing manager, so callers cannot
            // tell the two cases apart.
            return null;
        }
    }

    /**
     * Invokes a static no-argument method by reflection and returns its boolean result as text.
     *
     * @param methodName The name of the method to invoke.
     * @return The method's result as text, or a fixed fallback value if the call fails.
     */
    @SuppressLint("PrivateApi")
    public final String invokeBooleanReflection(final String methodName) {
        try {
            // getMethod finds only public methods, and invoke with a null receiver needs a static
            // method; a missing class or method, a non-static method, arguments required, or a
            // non-boolean return (ClassCastException) all land in the Exception branch.
            Class<?> healthStatsClass = Class.forName(
                    StringDecoder.decryptHex("")
            );

            Method methodRef = healthStatsClass.getMethod(methodName);

            return String.valueOf((boolean) methodRef.invoke(null));
        } catch (Exception e) {
            return StringDecoder.decryptHex("");
        } catch (Error e) {
            // Errors such as a linkage failure while loading the class are caught too, so a failed
            // load returns a value instead of propagating.
            return StringDecoder.decryptHex("");
        }
    }

    public final boolean checkPlayServices(final Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, for example SERVICE_VERSION_UPDATE_REQUIRED, counts as
        // unavailable.
        return status == ConnectionResult.SUCCESS;
    }

    public String getHardwareProperty() {
        return hardwareProperty;
    }

    public final boolean checkSuspiciousPackage(final Context context) {
        // Only presence matters: the returned PackageInfo is not inspected, and a
        // NameNotFoundException leaves info null, which gives false.
        if (context == null) return false;
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(StringDecoder.decryptHex(""), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info != null;
    }

    public final String readHardwareProperty() {
        return getSystemProperty(StringDecoder.decryptHex(""));
    }

    public final boolean isGlobalSettingEnabled(final Context context) {
        // Exact match only: a stored 2 or -1 also gives false.
        return getGlobalSetting(context) == 1;
    }

    // ==================== Public Getters ====================

    public String getBuildProperty() {
        return buildProperty;
    }

    public final String readBuildProperty() {
        return getSystemProperty(StringDecoder.decryptHex(""));
    }

    public boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public boolean hasSuspiciousPackage() {
        return suspiciousPackageFound;
    }

    public String getDeviceInfo() {
        // Asks the provider on every call rather than reading a stored value.
        return deviceInfo.getInfo().toString();
    }

    public String getDeviceLockStatus() {
        // A null helper from the constructor gives a fixed fallback instead of a lock-state value.
        if (keyguardHelper == null) {
            return StringDecoder.decryptHex("");
        }
        return keyguardHelper.isSecure() ? StringDecoder.decryptHex("") : StringDecoder.decryptHex("");
    }

    public final String readSecureProperty() {
        return getSystemProperty(StringDecoder.decryptHex(""));
    }

    public final String readSecurityPatch() {
        // Read once by the constructor; getSecurityPatch returns that stored value.
        return Build.VERSION.SECURITY_PATCH;
    }

    public String getSecurityPatch() {
        return securityPatch;
    }

    public String getReflectionCheckA() {
        return reflectionCheckA;
    }

    public String getReflectionCheckB() {
        return reflectionCheckB;
    }

    public String getFileLineCheck() {
        return fileLineCheck;
    }

    public String getSecureProperty() {
        return secureProperty;
    }

    // Classifies the first line of a file; a fixed value is returned when it cannot be read.
    public final String readFileLineCheck() {
        final File sourceFile = new File(StringDecoder.decryptHex(""));
        try (BufferedReader reader = new BufferedReader(new FileReader(sourceFile))) {
            // Only the first line is read; an empty file makes readLine return null, which gets
            // its own result.
            String line = reader.readLine();
            if (line == null) {
                return StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
            }
            // The substring tests run in order and the first match wins, so a line containing both
            // searched strings takes the first branch.
            if (line.contains(StringDecoder.decryptHex(StringDecoder.hexToBytes(""))))
                return StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
            else if(line.contains(StringDecoder.decryptHex(StringDecoder.hexToBytes(""))))
                return StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
            else
                return StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
        } catch (IOException ignored) {
        }
        // A missing or unreadable file raises an IOException (FileNotFoundException is one), which
        // lands here after try-with-resources has closed any opened reader.
        return StringDecoder.decryptHex(StringDecoder.hexToBytes(""));
    }

}
