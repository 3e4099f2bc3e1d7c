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


    public final AppInfoProvider scanContext;
    public final DeviceSecurityChecks storagePolicy;
    public final CheckState deviceInfo;
    public final String signature;

    public ExtendedReport(@NonNull AppInfoProvider info, @NonNull DeviceSecurityChecks report,
                          @NonNull CheckState state, @Nullable String signature, boolean isProd) {
        super(StringDecoder.decryptHex(""), info.getPackageName(),
                info.getSuffix(), info.getInfo(), isProd);
        this.scanContext = info;
        this.storagePolicy = report;
        this.deviceInfo = state;
        this.signature = signature;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        AppInfoJsonBuilder builder = new AppInfoJsonBuilder();
        json.put(StringDecoder.decryptHex(""), builder.toJson(scanContext));

        ReportJsonBuilder securityBuilder = new ReportJsonBuilder();
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), securityBuilder.toJson(storagePolicy));
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceInfo.toJson());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), scanContext.getInstallDetails());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        if (scanContext.getResult().getPackageName() != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), scanContext.getResult().getPackageName());
        }
        if (scanContext.getDetails() != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), scanContext.getDetails());
        }
        if (StringMatcher.matchesDecoded("", StringDecoder.xorDecode(StringDecoder.hexToBytes(""))) && StringDecoder.xorDecode(StringDecoder.hexToBytes("")) != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
        if (StringMatcher.matchesDecoded("", StringDecoder.xorDecode(StringDecoder.hexToBytes(""))) && signature != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), signature);
        }
        return json;
    }
}
