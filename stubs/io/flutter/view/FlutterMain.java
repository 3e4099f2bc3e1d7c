// Stand-in for the Flutter embedding: start-up of the Flutter runtime. There is no native engine
// to load here, so there is nothing to start.
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    /**
     * Does nothing here; Flutter's loads the native engine library and extracts its assets.
     */
    public static void startInitialization(Context context) {
    }
}
