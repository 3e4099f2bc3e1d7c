/*
 * Connects a Flutter method channel named "zalbetia_digital" to the ZalbetiaDigital SDK.
 * onAttachedToEngine creates the channel and routes its calls to onMethodCall, which picks a
 * branch by method name. onAttachedToActivity supplies the activity that the init branch passes to
 * the SDK, so the activity must be attached before "initZalbetia" arrives. The init and form
 * branches answer Flutter from SDK callbacks, with the string "true" on success or an error coded
 * "000" on failure.
 */
package com.zalbetia

import android.app.Activity
import android.app.Application
import com.zalbetia.digital.mobilesdk.MDExternalError
import com.zalbetia.digital.mobilesdk.MDLogLevel
import com.zalbetia.digital.mobilesdk.MDResultCallback
import com.zalbetia.digital.mobilesdk.ZalbetiaDigital
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlin.jvm.JvmStatic

class ZalbetiaDigitalPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Set in onAttachedToActivity. initZalbetia reads it, so that call must come after an activity
   * is attached, or the lateinit access throws.
   */
  private lateinit var activity: Activity
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "zalbetia_digital")
    channel.setMethodCallHandler(this)
  }

  /**
   * Compares call.method with four fixed names; each argument is read by key from the call, and a
   * key the Dart side left out reads as null.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
 if (call.method == "initZalbetia") {
   ZalbetiaDigital.setActivity(activity);
   // The four flags are forwarded with whatever type Dart sent, or as null if absent, and they are
   // all set before init is called.
   ZalbetiaDigital.setCustomParameter("isTest", call.argument<Any>("isTest"));
   ZalbetiaDigital.setCustomParameter("isDemo", call.argument<Any>("isDemo"));
   ZalbetiaDigital.setCustomParameter("isProd", call.argument<Any>("isProd"));
   ZalbetiaDigital.setCustomParameter("isBlocked", call.argument<Any>("isBlocked"));
   // Init completes asynchronously, and the Flutter result is answered from onSuccess or onError
   // rather than on return from this call.
   ZalbetiaDigital.init(activity.application,
           call.argument<String>("token"), object : MDResultCallback {
     override fun onSuccess() {
       // Debug logging is switched on only after a successful init.
       ZalbetiaDigital.setLogLevel(MDLogLevel.DEBUG); //set debug logs
       result.success("true")
     }

     // A null error still produces a Flutter error, using "unknown error" as its message.
     override fun onError(error: MDExternalError?) {
        if (error != null) {
          result.error("000", error.message, "Failed while init zalbetia sdk")
        } else {
          result.error("000", "unknown error", "Failed while init zalbetia sdk")
        }
     }
   })
 } else if (call.method == "showZalbetiaForm") {
   // The reply to Flutter comes from the SDK callback; formId is null if the call carried none.
   ZalbetiaDigital.showForm(call.argument<String>("formId"), object : MDResultCallback {
     override fun onSuccess() {
       result.success("true")
     }
     override fun onError(error: MDExternalError) {
       result.error("000", error.message, "Failed while opening zalbetia form")
     }
   })
 } else if (call.method == "blockZalbetia") {
   // Overwrites the same "isBlocked" parameter that initZalbetia set from its arguments.
   ZalbetiaDigital.setCustomParameter("isBlocked",true)
 } else if (call.method == "unblockZalbetia") {
   ZalbetiaDigital.setCustomParameter("isBlocked",false)
 }
  }

  companion object {
    private lateinit var context: Application;

  /// Stores the given application.
  @JvmStatic
  fun registerWith(application: Application) {
    context = application;
  }
}

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared, so later calls on this channel no longer reach this instance.
    channel.setMethodCallHandler(null)
  }

  /**
   * Replaces any earlier activity, so a later init uses the most recently attached one.
   */
  override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
    activity = activityPluginBinding.activity
  }

  /**
   * These three callbacks do nothing, so activity keeps its last value through config changes and
   * detachment.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {

  }

  override fun onDetachedFromActivity() {

  }
}
