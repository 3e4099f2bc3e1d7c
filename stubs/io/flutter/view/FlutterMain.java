// Stand-in for the Flutter embedding: start-up of the Flutter runtime. There is no native engine
// to load here; it keeps the application context of the first call.
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    private static Context applicationContext;

    public static void startInitialization(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }
}
