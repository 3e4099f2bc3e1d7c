/*
 * Adds each of the app's plugins to the engine's plugin registry in a fixed order. Every add sits
 * in its own try block, so a plugin that throws while being created or attached is logged and
 * skipped, and the plugins after it are still registered.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins of the app with the engine.
 */
public final class GeneratedPluginRegistrant {
  /**
   * The Android log tag, so registration failures can be filtered in the log.
   */
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.zalbetia.ZalbetiaDigitalPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin zalbetia_digital, com.zalbetia.ZalbetiaDigitalPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new ai.velteren.flutter_sdk.VelterenFlutterSdkPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin velteren_flutter_sdk, ai.velteren.flutter_sdk.VelterenFlutterSdkPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.solvidor.video.solvidor_video.SolvidorVideoPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin solvidor_video, com.solvidor.video.solvidor_video.SolvidorVideoPlugin", e);
    }
  }
}
