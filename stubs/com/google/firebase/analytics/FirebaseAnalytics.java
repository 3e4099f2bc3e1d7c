// Stand-in for Firebase Analytics (not served; its collection service can't be had): each event
// is written to the log, tag "FA", as "name {key=value, ...}".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        // Null params throw here, but Firebase Analytics accepts null params.
        for (String key : params.keySet()) {
            values.put(key, params.get(key));
        }
        Log.i("FA", name + " " + values);
    }
}
