/*
 * Application class that starts Flutter's loader when the process starts; its plugin registrant
 * callback registers nothing.
 */
package net.braretro.mobile.hlx

import io.flutter.view.FlutterMain

import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.PluginRegistry

class Application() : FlutterApplication(), PluginRegistry.PluginRegistrantCallback {

  override fun onCreate() {
    super.onCreate()
    FlutterMain.startInitialization(this);
  }

  override fun registerWith(registry: PluginRegistry) {}

}
