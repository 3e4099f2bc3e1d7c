/*
 * Extends the parent report with the set of package names that own enabled accessibility services,
 * and writes them into the report's JSON. The static helper asks the system accessibility manager
 * for that set. The constructor keeps whatever set it is given, so a caller gathers the names
 * first and then passes them in.
 */
package com.zallador.talsec.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessibilityCheck extends ExtendedReport {

    public static final String TAG = StringDecoder.decryptHex("");
    /**
     * Package names of enabled accessibility services. May be null, in which case toJson adds no
     * entry.
     */
    public final Set<String> accessibilityServices;

    public AccessibilityCheck(
            final AppInfoProvider appInfoProvider,
            final DeviceSecurityChecks deviceSecurityChecks,
            final CheckState config,
            @Nullable final Set<String> combinedAccessibilityServices,
            final String packageName,
            final boolean starting) {
        super(appInfoProvider, deviceSecurityChecks, config, packageName, starting);
        this.accessibilityServices = combinedAccessibilityServices;
    }

    /**
     * Collects one package name per enabled service of any feedback type. Because the result is a
     * set, two services from the same app give one entry. Returns an empty set when the manager is
     * unavailable or reports no services.
     */
    public static Set<String> getEnabledAccessibilityServices(final Context context) {
        final AccessibilityManager am =
                (AccessibilityManager) context.getSystemService(StringDecoder.decryptHex(""));
        if (am == null) return new HashSet<>();
        final List<AccessibilityServiceInfo> enabledAccessibilityServices =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (enabledAccessibilityServices != null && !enabledAccessibilityServices.isEmpty()) {
            final Set<String> services = new HashSet<>(enabledAccessibilityServices.size());
            for (final AccessibilityServiceInfo info : enabledAccessibilityServices)
                services.add(info.getResolveInfo().serviceInfo.applicationInfo.packageName);
            return services;
        }
        return new HashSet<>();
    }

    @Override
    @NonNull
    public JSONObject toJson() throws JSONException {
        // Builds on the parent's JSON, then adds the service names as an array. An empty set still
        // yields an empty array, while a null set leaves the key out.
        final JSONObject result = super.toJson();
        if (this.accessibilityServices != null) {
            final JSONArray json = new JSONArray();
            for (final String service : this.accessibilityServices) {
                json.put(service);
            }
            result.put(StringDecoder.decryptHex(""), json);
        }
        return result;
    }
}
