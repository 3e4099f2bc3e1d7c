/*
 * Watches input events for touches delivered while the window was fully or partly covered, and on
 * each such touch lists the installed packages that were granted one specific permission. runCheck
 * does nothing, so all work happens when a caller passes events to onInputEvent. grantedPackages
 * carries the last matching set between events. An event is recorded only when that set changes,
 * and the package list is added too only if the engine's isCallbackEnabled was true at
 * construction.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class InstalledPackageScanner extends CheckBase {

    public static final String REQUESTED_PERMISSION = StringDecoder.decryptHex("");
    public static final String PERMISSION_TAG = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final Context context;
    public final boolean reportChanges;
    /**
     * Starts empty, so an obscured touch while no package holds the permission records nothing:
     * the empty found set equals it.
     */
    public Set<String> grantedPackages = new HashSet<>();

    public InstalledPackageScanner(SecurityEngine engine, Context context) {
        super(engine);
        this.context = context;
        reportChanges = engine.isCallbackEnabled();
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public boolean isStartupCheck() {
        return false;
    }

    @Override
    public void runCheck(Context context) {

    }

    public boolean onInputEvent(InputEvent event) {
        boolean eventHandled = false;
        if(event instanceof MotionEvent) {
            eventHandled = handleMotionEvent((MotionEvent) event);
        } else {
            StringDecoder.decryptHex("");
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        }
        // The second argument is true exactly when the event was not an obscured motion event,
        // which includes every non-motion event.
        CheckResult result = new CheckResult(true, !eventHandled, true);
        report(StringDecoder.decryptHex(""), result);
        if (result.hasIssue()) {
            String name = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            flushSnapshot(name);
        }
        return eventHandled;
    }

    public final boolean handleMotionEvent(MotionEvent event) {
        boolean eventHandled = false;
        if(hasFlags(event.getFlags(), MotionEvent.FLAG_WINDOW_IS_OBSCURED)
                || hasFlags(event.getFlags(), MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) {

            eventHandled = true;
            // The package scan runs on every obscured touch, even when its result turns out equal
            // to the stored set.
            final List<String> packageNames = findPackagesWithPermission(context);
            Set<String> foundPackages = new HashSet<>(packageNames);
            // report only when the set of matching packages has changed
            if (!grantedPackages.equals(foundPackages)) {
                grantedPackages = foundPackages;
                addEvent(StringDecoder.decryptHex(""), describeFlag(event.getFlags()));
                if (reportChanges) {
                    String name = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
                    addStringList(name, packageNames);
                }
            }
        }
        return eventHandled;
    }

    /**
     * True only if every bit of mask is set. For mask 0b0110 and flags 0b0100, the AND gives
     * 0b0100, which differs from mask, so the result is false.
     */
    public final boolean hasFlags(int flagsToCheck, int mask) {
        return (flagsToCheck & mask) == mask;
    }

    /**
     * Fully obscured is tested first, so flags carrying both bits get the first label and only
     * partly obscured ones get the second.
     */
    public final String describeFlag(int flags) {
        int mask = MotionEvent.FLAG_WINDOW_IS_OBSCURED;
        return hasFlags(flags, mask) ?
                StringDecoder.decryptHex("") :
                StringDecoder.decryptHex("");
    }

    public final boolean matchesPackages(Set<String> foundPackages) {
        return grantedPackages.equals(foundPackages);
    }

    public final List<String> findPackagesWithPermission(Context context) {
        PackageManager pm = context.getPackageManager();
        // GET_PERMISSIONS is what fills requestedPermissions and requestedPermissionsFlags on each
        // returned PackageInfo.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        return filterPackagesWithPermission(packages);
    }

    public final List<String> filterPackagesWithPermission(List<PackageInfo> packages) {
        ArrayList<String> interestingPackages = new ArrayList<>(30);
        for(PackageInfo packageInfo: packages) {
            if (packageInfo.requestedPermissions == null) {
                // some apps request no permissions
                continue;
            }
            if (packageInfo.requestedPermissions.length > 0) {
                for (int perm = 0; perm < packageInfo.requestedPermissions.length; perm++) {
                    String permission = packageInfo.requestedPermissions[perm];
                    if (permission.equals(REQUESTED_PERMISSION)) {
                        // requestedPermissionsFlags runs parallel to requestedPermissions, so the
                        // same index gives this permission's grant state.
                        int flags = packageInfo.requestedPermissionsFlags[perm];
                        // granted flag
                        if ((flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            interestingPackages.add(packageInfo.packageName);
                        }
                        // Stops at the first match, so each PackageInfo adds its name at most
                        // once, and a permission that was requested but not granted adds nothing.
                        break;
                    }
                }
            }
        }
        return interestingPackages;
    }
}
