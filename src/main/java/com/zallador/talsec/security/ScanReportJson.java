/*
 * Extends the base report JSON with a results object holding up to two groups of callback output
 * plus a description. toJson refuses with a JSONException when the description is null or when
 * both result lists are null or empty. Otherwise each non-empty list becomes a group that its
 * callbacks write into, in list order.
 */
package com.zallador.talsec.security;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScanReportJson extends ExtendedReport {

    public static final String KEY_RESULTS = StringDecoder.decryptHex("");

    public static final String KEY_PRIMARY_RESULTS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_SECONDARY_RESULTS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_DESCRIPTION = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final String description;
    public final List<CheckCallback> primaryResults;
    public final List<CheckCallback> secondaryResults;

    /**
     * The lists are stored as passed, so later changes to them show up in the next toJson.
     */
    public ScanReportJson(AppInfoProvider appInfoProvider,
                   DeviceSecurityChecks checks,
                   String description,
                   List<CheckCallback> primaryResults, List<CheckCallback> secondaryResults,
                   CheckState checkState,
                   String encodedPackageName,
                   boolean reporterReady) {
        super(appInfoProvider, checks,checkState, encodedPackageName, reporterReady);
        this.description = description;
        this.primaryResults = primaryResults;
        this.secondaryResults = secondaryResults;
    }

    @Override
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        // For example, a description with an empty primary list and a null secondary list throws.
        // One primary callback with a null secondary list passes, giving a results object with
        // only the primary group.
        if (description == null
                || ((primaryResults == null || primaryResults.isEmpty()) && (secondaryResults == null || secondaryResults.isEmpty()))) {
            throw new JSONException(StringDecoder.decryptHex(""));
        }
        JSONObject results = buildResultsJson();
        json.put(KEY_RESULTS, results);

        return json;
    }

    public final JSONObject buildResultsJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (primaryResults != null && !primaryResults.isEmpty()) {
            JSONObject group = new JSONObject();
            for (CheckCallback callback : primaryResults) {
                // All callbacks of one list write into the same group object.
                callback.writeTo(group);
            }
            json.put(StringDecoder.decryptHex(""), group);
        }
        if (secondaryResults != null && !secondaryResults.isEmpty()) {
            JSONObject group = new JSONObject();
            for (CheckCallback callback : secondaryResults) {
                callback.writeTo(group);
            }
            json.put(StringDecoder.decryptHex(""), group);
        }
        // Written last and unconditionally; toJson has already ruled out a null description.
        json.put(StringDecoder.decryptHex(""), description);

        return json;
    }
}
