// Stand-in for the Java face of the security library's native layer (not to be had): plain checks from the inputs.
package com.zallador.talsec_security.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public final class Natives {

    /** The app's package and the first signing certificate whose Base64 SHA-256 is not in appHashes; null if none. */
    public static Pair<String, X509Certificate> a(Context context, String[] appHashes) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures == null ? new Signature[0] : signatures) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                if (!Arrays.asList(appHashes).contains(Base64.encodeToString(hash, Base64.NO_WRAP))) {
                    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                    return Pair.create(context.getPackageName(), cert);
                }
            }
            return null;
        } catch (Exception e) {
            return Pair.create(context.getPackageName(), null);
        }
    }

    /** The app's package name when it is not one of the allowed ones, else null. */
    public static String b(Context context, String[] allowedPkgNames) {
        String name = context.getPackageName();
        return Arrays.asList(allowedPkgNames).contains(name) ? null : name;
    }

    /** The package that installed the app when it is known and neither the default store nor an allowed one, else null. */
    public static String c(Context context, String[] allowedStores) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null || installer.equals("com.android.vending") || Arrays.asList(allowedStores).contains(installer) ? null : installer;
    }

    /** The report as it goes out: its UTF-8 bytes (no transport key can be had here). */
    public static byte[] a(String payload, String reportKey, String reportId, String appToken) {
        return payload.getBytes(StandardCharsets.UTF_8);
    }

    /** True when one of the given APK files is present. */
    public static boolean a(String[] apks) {
        for (String apk : apks) {
            if (apk != null && new File(apk).exists()) return true;
        }
        return false;
    }

    /** The packages whose APKs a(String[]) looks at: well-known root managers. */
    public static String[] d() {
        return new String[]{"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
                "com.noshufou.android.su", "me.weishu.kernelsu"};
    }

    /** A debug build of the system. */
    public static boolean h() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }

    /** The native layer's status: 0, loaded. */
    public static int i() {
        return 0;
    }

    /** A debugger attached to the process. */
    public static boolean c() {
        return Debug.isDebuggerConnected();
    }

    /** A hooking framework's library among those that the process has mapped. */
    public static boolean j() {
        try {
            String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")), StandardCharsets.UTF_8).toLowerCase();
            return maps.contains("frida") || maps.contains("xposed") || maps.contains("substrate");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** An su binary in the device's system folders. */
    public static boolean l() {
        for (String dir : new String[]{"/system/bin", "/system/xbin", "/sbin"}) {
            if (new File(dir, "su").exists()) return true;
        }
        return false;
    }
}
