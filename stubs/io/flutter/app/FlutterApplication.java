// Stand-in for the Flutter embedding: the application class of a Flutter app.
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's application class, this one starts no Flutter runtime in onCreate.
 */
public class FlutterApplication extends Application {
}
