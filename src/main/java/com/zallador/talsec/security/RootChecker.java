/*
 * Runs a fixed sequence of device-environment probes and reports each hit through the inherited
 * addEvent or addError before folding the outcomes into three flags. runRootCheck wraps
 * runAllChecks in measure and hands the resulting CheckResult to applyResult. The probes read
 * installed packages, usage stats, running processes, files, environment variables and shell
 * command output. Each probe stops at its first hit and records one entry. showDetails, fixed at
 * construction, decides whether a report carries the matching package or process name or a generic
 * decoded label.
 */
package com.zallador.talsec.security;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RootChecker extends BaseSettingsCheck {

    /**
     * May be null; runAllChecks tests for null before comparing it, and only values 2 or 3 enable
     * the extra system-property probe.
     */
    public final Integer apiLevel;
    /**
     * Copied once from engine.isCallbackEnabled(), so a later change on the engine does not affect
     * this instance.
     */
    public final boolean showDetails;

    public RootChecker(SecurityEngine engine, BitFlags state, ConfigHolder configHolder) {
        super(engine, state, configHolder);
        apiLevel = configHolder.getConfig().getApiLevel();
        showDetails = engine.isCallbackEnabled();
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    /**
     * Returns null instead of throwing when the package is not installed; getSourceDirs relies on
     * this to skip absent packages.
     */
    public final ApplicationInfo getAppInfo(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Only installed packages contribute, so the result can be shorter than the input, and it is
     * empty when none are installed.
     */
    public final String[] getSourceDirs(Context context, String[] packages) {
        ArrayList<String> sourceDirs = new ArrayList<>();

        for (String packageName : packages) {
            ApplicationInfo info = getAppInfo(context, packageName);
            if (info != null) {
                sourceDirs.add(info.sourceDir);
            }
        }
        return sourceDirs.toArray(new String[sourceDirs.size()]);
    }

    /**
     * A null package list from the native side means the probe is skipped and reports nothing.
     */
    public final boolean checkRootPackages(Context context) {
        String[] rootPackages = NativeSecurityChecks.getRootPackages();

        if (rootPackages == null) return false;

        String[] dirs = getSourceDirs(context, rootPackages);
        boolean compromised = NativeSecurityChecks.isAnyApkPresent(dirs);

        if (compromised) {
            addEvent(StringDecoder.decryptHex(""), StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
        }

        return compromised;
    }

    /**
     * Build.TAGS can be null, which is treated as no match; on a match the full tag string is
     * attached as the detail.
     */
    public final boolean checkTestKeys() {
        String buildTags = Build.TAGS;
        boolean match = buildTags != null && buildTags.contains(StringDecoder.decryptHex(""));
        if (match) addEvent(StringDecoder.decryptHex(""), buildTags);
        return match;
    }

    public final boolean checkDebugBuild() {
        if (NativeSecurityChecks.isDebugSystemBuild()) {
            addEvent(StringDecoder.decryptHex(""), StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
            return true;
        }
        return false;
    }

    public final boolean checkPathBinaries() {
        // A missing environment variable becomes an empty string, which split turns into a single
        // empty element; File then resolves the name against a system-dependent default directory.
        String pathStrings[] = java.util.Objects.toString(System.getenv(StringDecoder.decryptHex("")), "").split(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
        for (String pathString : pathStrings) {
            File file = new File(pathString, StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
            // The first directory holding the file ends the scan, so only that directory is
            // reported.
            if (file.exists()) {
                addEvent(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), pathString);
                return true;
            }
        }
        return false;
    }

    public final boolean checkEmulatorProperty() {
        String prop = ShellExecutor.executeOrNull(StringDecoder.decryptHex(""));
        // Output is trimmed before matching so a trailing newline from the command does not
        // prevent a match.
        if ((prop != null) && (StringMatcher.matchesDecoded("", prop.trim()))) {
            addEvent(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
            return true;
        }
        return false;
    }

    public final boolean checkMissingFile() {
        // The finding here is absence: the event fires when the decoded path does not exist.
        boolean missingBuild = !new File(StringDecoder.decryptHex("")).exists();
        if (missingBuild) addEvent(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
        return missingBuild;
    }

    public final boolean checkHookFramework() {
        return false;
    }

    public final boolean checkRootManagers() {
        // Joined with short-circuit ||, so probing stops at the first property whose value matches
        // and at most one event is recorded.
        return checkPropertyValue(StringDecoder.decryptHex(""), StringDecoder.decryptHex(StringDecoder.hexToBytes(""))) ||
                checkPropertyValue(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), StringDecoder.decryptHex(StringDecoder.hexToBytes(""))) ||
                checkPropertyValue(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), StringDecoder.decryptHex(StringDecoder.hexToBytes(""))) ||
                checkPropertyValue(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
    }

    /**
     * Returns true when startProcess gives a non-null stream; any exception, including one from
     * closing the stream, yields false.
     */
    public final boolean hasSystemProperty(String property) {
        try (java.io.InputStream p = ShellExecutor.startProcess(property)) {
            return p != null;
        } catch (Exception e) {
        }
        return false;
    }

    public final boolean checkSystemProperty(String property) {
        boolean match = hasSystemProperty(property);
        if (match) addEvent(StringDecoder.decryptHex(""), property);
        return match;
    }

    public final boolean checkWritableSystemPaths() {
        // Only write access matters; a path that does not exist reports canWrite as false and is
        // skipped.
        for (String writeablePath : ObfuscatedStringTable.SYSTEM_PATHS) {
            File directory = new File(writeablePath);
            if (directory.canWrite()) {
                addEvent(StringDecoder.decryptHex(""), writeablePath);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for one non-system launcher app whose manifest matches a fixed fingerprint: component
     * counts, a required permission set and an APK size range. Every test must pass for a package
     * to count. Failures while reading a single package are swallowed and the scan moves on, so
     * one unreadable package does not end the search.
     */
    public final boolean checkSuspiciousPackages(PackageManager pm) {
        List<ResolveInfo> launchers = null;
        try {
            Intent intentToResolve = new Intent(StringDecoder.decryptHex(""));
            // MATCH_ALL widens the query so that activities that would otherwise be filtered out
            // are also returned.
            launchers = pm.queryIntentActivities(intentToResolve, PackageManager.MATCH_ALL);
            if (launchers == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        for (ResolveInfo info : launchers) {
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(info.activityInfo.packageName,
                        PackageManager.GET_ACTIVITIES | // 0x00000001,
                                PackageManager.GET_PERMISSIONS | // 0x00001000,
                                PackageManager.GET_SERVICES | // 0x00000004,
                                PackageManager.GET_RECEIVERS | // 0x00000002,
                                PackageManager.GET_PROVIDERS // 0x00000008
                );
                if (pi == null) {
                    continue;
                }

                ApplicationInfo ai = pi.applicationInfo;
                // System apps are excluded, so only user-installed packages can match.
                if ((ai == null) || ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                    continue;
                }

                ActivityInfo[] activities = pi.activities;
                ServiceInfo[] services = pi.services;
                ActivityInfo[] receivers = pi.receivers;
                ProviderInfo[] providers = pi.providers;

                // All fields have to exist
                if (activities == null || services == null || receivers == null || providers == null) {
                    continue;
                }

                // Only packages with exactly this component layout are considered
                if (activities.length != 2 || services.length != 2 || receivers.length != 1 || providers.length != 1) {
                    continue;
                }

                // Permissions the package must all request
                Set<String> requiredPermissions = new HashSet<>(Arrays.asList(
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                        StringDecoder.decryptHex(StringDecoder.hexToBytes(""))
                ));

                String[] requestedPermissions = pi.requestedPermissions;
                // A cheap precheck: fewer requested entries than distinct required permissions
                // cannot contain them all.
                if (requestedPermissions == null || requestedPermissions.length < requiredPermissions.size()) {
                    continue;
                }

                Set<String> requestedPermissionsSet = new HashSet<>(Arrays.asList(pi.requestedPermissions));
                if (!requestedPermissionsSet.containsAll(requiredPermissions)) {
                    continue;
                }

                // APK size in KiB must fall into one of two ranges
                File f = new File(ai.sourceDir);
                // Integer division truncates, so a 20,479-byte file counts as 19 KiB and fails the
                // lower range. The accepted ranges are 20 to 40 KiB or 9,216 to 20,480 KiB (9 to
                // 20 MiB). A 30 KiB APK passes, a 100 KiB APK fails, and a 10 MiB APK (10,240 KiB)
                // passes.
                long size = f.length() / 1024;
                if (!((size >= 20 && size <= 40) || (size >= 9 * 1024 && size <= 20 * 1024))) {
                    continue;
                }

                addEvent(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), showDetails ? pi.packageName : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                return true;

            } catch (Exception e) {
            }
        }
        return false;
    }

    @RequiresApi(22)
    public final boolean checkUsageStats(Context context, boolean level) {
        // level chooses the list and the severity: true checks NAMES_M and calls addError, while
        // false checks ROOT_APP_NAMES plus one extra decoded substring and calls addEvent.
        String source = StringDecoder.decryptHex("");

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
        if (usageStatsManager == null) return false;

        long time = System.currentTimeMillis();
        // The window reaches back 100,000,000 ms, about 27.8 hours, from now, bucketed by day.
        List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 100000000L, time);
        if (appList == null) return false;

        for (UsageStats usageStats : appList) {
            String usagePackageName = usageStats.getPackageName();
            if (usagePackageName == null) continue;

            if (level) {
                for (String pkgName : ObfuscatedStringTable.NAMES_M) {
                    // Matching is by substring, so any package name that contains a listed entry
                    // counts.
                    if (usagePackageName.contains(pkgName)) {
                        addError(source, showDetails ? usagePackageName : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                        return true;
                    }
                }
            } else {
                for (String name : ObfuscatedStringTable.ROOT_APP_NAMES) {
                    if (usagePackageName.contains(name)) {
                        addEvent(source, showDetails ? usagePackageName : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                        return true;
                    }
                }
                if (usagePackageName.contains(StringDecoder.decryptHex(StringDecoder.hexToBytes("")))) {
                    addEvent(source, showDetails ? usagePackageName : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkSystemFiles(boolean level) {
        String source = StringDecoder.decryptHex("");

        // Each entry is run as a command through ShellExecutor and its output is searched; a null
        // output skips that entry.
        String[] filenames = {
                StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
                StringDecoder.decryptHex(StringDecoder.hexToBytes("")),
        };

        for (String filename : filenames) {
            String output = ShellExecutor.executeOrNull(filename);
            if (output == null) continue;

            // The else below pairs with this if, because the for loop is the if's entire body.
            if (level)
                for (String pkgName : ObfuscatedStringTable.NAMES_M) {
                    if (output.contains(pkgName)) {
                        // With details on, the report joins the command, a decoded separator and
                        // the matched name; otherwise it holds the command alone.
                        addError(source, showDetails ? filename + StringDecoder.decryptHex(StringDecoder.hexToBytes("")) + pkgName : filename);
                        return true;
                    }
                }
            else {
                for (String name : ObfuscatedStringTable.ROOT_APP_NAMES) {
                    if (output.contains(name)) {
                        addEvent(source, showDetails ? filename + StringDecoder.decryptHex(StringDecoder.hexToBytes("")) + name : filename);
                        return true;
                    }
                }
                if (output.contains(StringDecoder.decryptHex(StringDecoder.hexToBytes("")))) {
                    addEvent(source, showDetails ? filename + StringDecoder.decryptHex(StringDecoder.hexToBytes("")) + StringDecoder.decryptHex(StringDecoder.hexToBytes("")) : filename);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the usage and process probes, this needs an exact package name: getApplicationInfo
     * either succeeds, meaning the package is installed, or throws and the next name is tried.
     */
    public final boolean checkPackageInstalled(PackageManager pm, boolean levelMax) {
        String source = StringDecoder.decryptHex("");

        if (levelMax) {

            for (String pkg : ObfuscatedStringTable.NAMES_M) {
                try {
                    pm.getApplicationInfo(pkg, 0);
                    addError(source, showDetails ? pkg : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

        } else {

            for (String pkg : ObfuscatedStringTable.ROOT_APP_NAMES) {
                try {
                    pm.getApplicationInfo(pkg, 0);
                    addEvent(source, showDetails ? pkg : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Matches process names by substring with the same level rules as checkUsageStats: NAMES_M
     * with addError when true, ROOT_APP_NAMES plus one decoded substring with addEvent when false.
     */
    public final boolean checkRunningProcesses(Context context, boolean level) {
        String source = StringDecoder.decryptHex("");

        ActivityManager manager = (ActivityManager) context.getSystemService(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));

        if (manager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> appList = manager.getRunningAppProcesses();
        if (appList == null) return false;

        for (ActivityManager.RunningAppProcessInfo runningApp : appList) {
            String processName = runningApp.processName;
            if (processName == null) continue;

            if (level) {
                for (String pkgName : ObfuscatedStringTable.NAMES_M) {
                    if (processName.contains(pkgName)) {
                        addError(source, showDetails ? processName : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                        return true;
                    }
                }
            } else {
                for (String name : ObfuscatedStringTable.ROOT_APP_NAMES) {
                    if (processName.contains(name)) {
                        addEvent(source, showDetails ? processName : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                        return true;
                    }
                }
                if (processName.contains(StringDecoder.decryptHex(StringDecoder.hexToBytes("")))) {
                    addEvent(source, showDetails ? processName : StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports the first listed path that exists; the rest are not examined.
     */
    public final boolean checkBinaryFiles() {
        String[] files = ObfuscatedStringTable.BINARY_FILES;

        for (String file : files) {
            File f = new File(file);
            if (f.exists()) {
                addEvent(StringDecoder.decryptHex(""), file);
                return true;
            }
        }
        return false;
    }

    public final boolean checkFileInPaths(String filename) {
        String[] paths = ObfuscatedStringTable.SEARCH_DIRS;

        for (String path : paths) {
            // Joined by plain concatenation, so each SEARCH_DIRS entry must already end with a
            // separator for this to form a file path inside it.
            String completePath = path + filename;
            File f = new File(completePath);
            if (f.exists()) {
                addEvent(StringDecoder.decryptHex(""), completePath);
                return true;
            }
        }
        return false;
    }

    /**
     * checkFileInPaths records its own event, so a hit here yields exactly one event for the first
     * name found.
     */
    public final boolean checkSuPaths() {
        String[] paths = ObfuscatedStringTable.SU_FILE_NAMES;
        for (String path : paths) {
            if (checkFileInPaths(path)) return true;
        }
        return false;
    }

    public final boolean checkBinaryInPaths(String binary) {
        String[] paths = ObfuscatedStringTable.BINARY_DIRS;
        for (String path : paths) {
            // The built path is run as a command, and any non-null output counts as a hit
            // regardless of its content.
            String completePath = path + StringDecoder.decryptHex("") + binary;
            boolean output = (ShellExecutor.executeOrNull(completePath) != null);
            if (output) {
                addEvent(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), path + StringDecoder.decryptHex(StringDecoder.hexToBytes("")) + binary);
                return true;
            }
        }
        return false;
    }

    public final boolean checkPropertyValue(String key, String value) {
        // Output is compared with equals and is not trimmed, unlike checkEmulatorProperty, so
        // trailing whitespace in the output prevents a match.
        String output = ShellExecutor.executeOrNull(StringDecoder.decryptHex("") + key);

        boolean rooted = ((output != null) && output.equals(value));
        if (rooted) addEvent(StringDecoder.decryptHex(StringDecoder.hexToBytes("")), key + StringDecoder.decryptHex(StringDecoder.hexToBytes("")) + value);

        return rooted;
    }

    // Each flag of the result is true when its group of checks found nothing
    private CheckResult runAllChecks(Context context, PackageManager packageManager) {

        boolean firstGroupFound = false;

        firstGroupFound |= checkTestKeys();
        firstGroupFound |= checkRootPackages(context);
        firstGroupFound |= checkPropertyValue(StringDecoder.decryptHex(""), StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
        firstGroupFound |= checkBinaryFiles();
        firstGroupFound |= checkSuPaths();
        firstGroupFound |= checkPathBinaries();

        // The apiLevel null check prevents an unboxing NullPointerException when no level is
        // configured.
        if (apiLevel != null && (apiLevel == 2 || apiLevel == 3)) {
            firstGroupFound |= checkSystemProperty(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
        }

        firstGroupFound |= checkMissingFile();
        firstGroupFound |= checkWritableSystemPaths();
        firstGroupFound |= checkRunningProcesses(context, false);
        firstGroupFound |= checkSystemFiles(false);
        firstGroupFound |= checkPackageInstalled(packageManager, false);
        firstGroupFound |= checkUsageStats(context, false);

        // checkSuspiciousPackages runs only when this decoded match succeeds, because it loads
        // full package info for every launcher app.
        if (StringMatcher.matchesDecoded("", StringDecoder.decryptHex(StringDecoder.hexToBytes("")))) {
            firstGroupFound |= checkSuspiciousPackages(packageManager);
        }

        boolean secondGroupFound = false;

        // The second group is always run in full: the debug-build probe, one binary lookup and the
        // property probes of checkRootManagers.
        secondGroupFound |= checkDebugBuild();
        secondGroupFound |= checkBinaryInPaths(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
        secondGroupFound |= checkRootManagers();

        boolean thirdGroupFound = false;

        if (StringMatcher.matchesDecoded("", StringDecoder.decryptHex(StringDecoder.hexToBytes("")))) {
            thirdGroupFound |= checkFileInPaths(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
            thirdGroupFound |= checkSystemProperty(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
            thirdGroupFound |= checkBinaryInPaths(StringDecoder.decryptHex(StringDecoder.hexToBytes("")));
            thirdGroupFound |= checkEmulatorProperty();
        }
        // checkHookFramework always returns false, so this line leaves thirdGroupFound unchanged.
        if (StringMatcher.matchesDecoded("", StringDecoder.decryptHex(StringDecoder.hexToBytes("")))) thirdGroupFound |= checkHookFramework();

        // Inverted on return, so for example a hit only in the first group produces (false, true,
        // true).
        return new CheckResult(!firstGroupFound, !secondGroupFound, !thirdGroupFound);
    }


    @Override
    public void runCheck(Context context) {
        runRootCheck(context);
    }

    public void runRootCheck(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The PackageManager is fetched once and shared by every probe, and measure wraps the
        // whole sequence before the base class applies the result.
        super.applyResult(measure(() -> this.runAllChecks(context, packageManager)));
    }
}
