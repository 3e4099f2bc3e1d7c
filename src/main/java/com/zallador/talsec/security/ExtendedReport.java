/*
 * Extends BaseReport's JSON with application, security and installation details. The constructor
 * takes the base report's package name, suffix and info source from the AppInfoProvider. toJson
 * starts from super.toJson() and adds the AppInfoJsonBuilder output, the ReportJsonBuilder output
 * for the device checks, the CheckState's own JSON, the install details, and some optional
 * entries. Each call builds new builders and a new JSONObject.
 */
package com.zallador.talsec.security;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExtendedReport extends BaseReport {

    public static final String KEY_APP_INFO = StringDecoder.decryptHex("");


    public static final String KEY_REPORT_DATA = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_CHECK_STATE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_SIGNATURE_INFO = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_EXTRA = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_INSTALLER = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_SOURCE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_CHECK_FLAG = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_CHECK_NAME = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public final AppInfoProvider appInfoProvider;
    public final DeviceSecurityChecks deviceSecurityChecks;
    public final CheckState checkState;
    public final String signature;

    /**
     * The report type passed to the base class is a fixed decoded string. appInfoProvider must be
     * non-null because it is dereferenced inside the super call.
     */
    public ExtendedReport(@NonNull AppInfoProvider appInfoProvider, @NonNull DeviceSecurityChecks deviceSecurityChecks,
                          @NonNull CheckState checkState, @Nullable String signature, boolean isProd) {
        super(StringDecoder.decryptHex(""), appInfoProvider.getPackageName(),
                appInfoProvider.getSuffix(), appInfoProvider.getInfo(), isProd);
        this.appInfoProvider = appInfoProvider;
        this.deviceSecurityChecks = deviceSecurityChecks;
        this.checkState = checkState;
        this.signature = signature;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        // All base keys are kept. A put below that uses a key already present would replace that
        // base entry.
        JSONObject json = super.toJson();

        AppInfoJsonBuilder builder = new AppInfoJsonBuilder();
        json.put(StringDecoder.decryptHex(""), builder.toJson(appInfoProvider));

        ReportJsonBuilder securityBuilder = new ReportJsonBuilder();
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), securityBuilder.toJson(deviceSecurityChecks));
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), checkState.toJson());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), appInfoProvider.getInstallDetails());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        // The result's package name is the first of its package names, or null when that array is
        // empty. In the null case the key is omitted.
        if (appInfoProvider.getResult().getPackageName() != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), appInfoProvider.getResult().getPackageName());
        }
        // Details are added only when the provider returns a non-null value, so the key is absent
        // rather than null.
        if (appInfoProvider.getDetails() != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), appInfoProvider.getDetails());
        }
        // Each of these two blocks writes its entry only when StringMatcher.matchesDecoded accepts
        // the decoded value. The second block also needs a non-null signature, so a report built
        // without one has no signature entry.
        if (StringMatcher.matchesDecoded("", StringDecoder.xorDecode(StringDecoder.hexToBytes(""))) && StringDecoder.xorDecode(StringDecoder.hexToBytes("")) != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
        if (StringMatcher.matchesDecoded("", StringDecoder.xorDecode(StringDecoder.hexToBytes(""))) && signature != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), signature);
        }
        return json;
    }
}
