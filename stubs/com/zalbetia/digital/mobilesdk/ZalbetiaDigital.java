// Stand-in for the feedback-form SDK (not served; its form server can't be had). init accepts a
// non-empty token; showForm shows the form as a plain dialog on the set activity, unless the SDK
// is not initialised, has no activity, or the custom parameter "isBlocked" is true.
package com.zalbetia.digital.mobilesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ZalbetiaDigital {
    private static final String TAG = "ZalbetiaDigital";
    private static final Map<String, Object> customParameters = new HashMap<>();
    private static Activity activity;
    private static Application application;
    private static MDLogLevel logLevel = MDLogLevel.ERROR;

    private ZalbetiaDigital() {
    }

    public static void setActivity(Activity activity) {
        ZalbetiaDigital.activity = activity;
    }

    public static void init(Application application, String token, MDResultCallback callback) {
        if (token == null || token.isEmpty()) {
            ZalbetiaDigital.application = null;
            callback.onError(new MDExternalError("Invalid token"));
            return;
        }
        ZalbetiaDigital.application = application;
        log("initialised");
        callback.onSuccess();
    }

    public static void setCustomParameter(String name, Object value) {
        customParameters.put(name, value);
        log("parameter " + name + " = " + value);
    }

    public static void setLogLevel(MDLogLevel level) {
        logLevel = level;
    }

    public static void showForm(String formId, MDResultCallback callback) {
        if (application == null) {
            callback.onError(new MDExternalError("SDK is not initialised"));
        } else if (Boolean.TRUE.equals(customParameters.get("isBlocked"))) {
            callback.onError(new MDExternalError("Forms are blocked"));
        } else if (activity == null || formId == null || formId.isEmpty()) {
            callback.onError(new MDExternalError(activity == null ? "No activity set" : "Invalid form id"));
        } else {
            new AlertDialog.Builder(activity).setTitle(formId).setPositiveButton(android.R.string.ok, null).show();
            log("form " + formId + " shown");
            callback.onSuccess();
        }
    }

    private static void log(String message) {
        if (logLevel == MDLogLevel.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
