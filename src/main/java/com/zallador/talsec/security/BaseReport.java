/*
 * Abstract base for reports that are serialized to JSON. The constructor stores the type, package
 * name, optional suffix, info source and production flag. toJson combines these with device data
 * from DeviceInfo, a ThreatInfoJson rendering of the info source, and a timestamp. ExtendedReport
 * calls super.toJson() and adds its own keys to the object returned.
 */
package com.zallador.talsec.security;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReport {

    public static final String DATE_PATTERN = StringDecoder.decryptHex("");
    public final String type;

    public final String suffix;
    public final String packageName;
    public final TalsecInfoSource info;
    public final boolean isProd;

    public static final String KEY_TYPE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String KEY_VERSION = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String KEY_PLATFORM = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String KEY_TIMESTAMP = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String KEY_APP_ID = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String KEY_PACKAGE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String KEY_SIGNATURE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static final String KEY_FLAGS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public BaseReport(@NonNull String type, @NonNull String packageName, @Nullable String suffix,
                      @NonNull TalsecInfoSource info, boolean isProd) {
        this.packageName = packageName;
        this.suffix = suffix;
        this.type = type;
        this.info = info;
        this.isProd = isProd;
    }

    /**
     * Formats the current time with the default locale and time zone. A new SimpleDateFormat is
     * made on each call, so no instance of that non-thread-safe class is shared.
     */
    public final String getDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decryptHex(""));
        return sdf.format(cal.getTime());
    }

    /**
     * Needs API 26 because it uses java.time. The formatter is bound to the system default zone
     * because an Instant has no zone, and date fields such as year cannot be formatted from it
     * without one.
     */
    @RequiresApi(26)
    public final String getTimestamp() {
        DateTimeFormatter pattern = DateTimeFormatter.ofPattern(StringDecoder.decryptHex(""));
        ZoneId zonedId = ZoneId.systemDefault();
        return pattern.withZone(zonedId).format(Instant.now());
    }

    /**
     * Builds a new object on each call with the package name, the type, a fixed decoded value,
     * device info, threat info, the production flag, the suffix when present, and the timestamp.
     * getTimestamp is called unconditionally, so this method also needs API 26 at run time.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(StringDecoder.decryptHex(""), packageName);
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), type);
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        DeviceInfo deviceInfo = new DeviceInfo();
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceInfo.getDeviceInfo());
        ThreatInfoJson infoJson = new ThreatInfoJson(info);
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), infoJson.toJson());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), isProd);
        // A null suffix leaves its key out of the output instead of writing a JSON null.
        if (suffix != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), suffix);
        }
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), getTimestamp());
        return json;
    }
}
