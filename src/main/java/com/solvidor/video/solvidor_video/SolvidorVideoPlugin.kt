/*
 * Bridges Flutter and native video code. Calls on the solvidor_video method channel are dispatched
 * by name, and each branch reads its named arguments and hands them to the shared
 * SessionManager.instance. That same instance also serves the solvidor-video-events event channel,
 * and two platform view factories supply the publisher and subscriber views. The Activity captured
 * from the activity binding is passed into the calls that create sessions, publishers and
 * subscribers, so those calls need the plugin to be attached to an activity first.
 */
package com.solvidor.video.solvidor_video

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** SolvidorVideoPlugin */
class SolvidorVideoPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    // Channel to send methods from Flutter to native Android
    private lateinit var channel : MethodChannel
    /**
     * Set on attach and on reattach; because it is lateinit, any call that reads it before
     * onAttachedToActivity throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Detaching leaves the previous activity reference in place.
     */
    override fun onDetachedFromActivity() {}

    override fun onDetachedFromActivityForConfigChanges() {}

    /**
     * After a configuration change, the new activity replaces the old one, so later calls use it.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side only reaches this handler if it uses the same channel name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "solvidor_video")
        channel.setMethodCallHandler(this)

        // Register the PlatformViewFactory with a unique view type identifier and Flutter PlatformView.
        // When running the build time, the Flutter engine needs to know which factory constructor to call
        // and dynamically create platform view.
        flutterPluginBinding
                .platformViewRegistry
                .registerViewFactory(
                        "solvidor-video-subscriber",
                        SolvidorVideoSubscriberFactory()
                )

        // This view type's factory builds views that look up a publisher by the publisherId
        // creation parameter.
        flutterPluginBinding
                .platformViewRegistry
                .registerViewFactory(
                        "solvidor-video-publisher",
                        SolvidorVideoPublisherFactory()
                )

        // Setup the EventChannel for stream events
        EventChannel(flutterPluginBinding.binaryMessenger, "solvidor-video-events").setStreamHandler(
                SessionManager.instance
        )
    }

    /**
     * Only the method handler is cleared here; the event channel and view factories are left as
     * registered.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Every required argument uses the elvis-return pattern: a null or missing value replies with
     * error code missing params and empty message and details, then returns without touching
     * SessionManager.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initSession" -> {
                val sessionId: String = call.argument("sessionId") ?: return result.error("missing params","","")
                // token is the only optional argument in this branch, and a null value is passed
                // straight to connect.
                val token: String? = call.argument("token")
                val apiKey: String = call.argument("apiKey") ?: return result.error("missing params","","")
                val opts: Map<String, Any> = call.argument("sessionOptions") ?: return result.error("missing params","","")
                // initSession runs before connect, and both receive the same result object.
                SessionManager.instance.initSession(apiKey, sessionId, opts, result, activity)
                SessionManager.instance.connect(sessionId, token, result)
            }
            "initPublisher" -> {
                val publisherId: String = call.argument("publisherId") ?: return result.error("missing params","","")
                val properties: Map<String, Any> = call.argument("properties") ?: return result.error("missing params","","")
                // A publisher registered here under publisherId is what SolvidorVideoPublisherView
                // later finds by the same id.
                SessionManager.instance.initPublisher(publisherId, properties, result, activity)
            }
            "getSessionInfo" -> {
                val sessionId: String = call.argument("sessionId") ?: return result.error("missing params","","")
                SessionManager.instance.getSessionInfo(sessionId, result)
            }
            "publish" -> {
                val sessionId: String = call.argument("sessionId") ?: return result.error("missing params","","")
                val publisherId: String = call.argument("publisherId") ?: return result.error("missing params","","")
                SessionManager.instance.publish(sessionId, publisherId, result)
            }
            "subscribeToStream" -> {
                val streamId: String = call.argument("streamId") ?: return result.error("missing params","","")
                val sessionId: String = call.argument("sessionId") ?: return result.error("missing params","","")
                val properties: Map<String, Any> = call.argument("properties") ?: return result.error("missing params","","")
                // Subscribing also needs the attached activity, unlike the other per-stream calls.
                SessionManager.instance.subscribeToStream(streamId, sessionId, properties, result, activity)
            }
            "removeSubscriber" -> {
                val streamId: String = call.argument("streamId") ?: return result.error("missing params","","")
                // Subscribers are addressed by streamId alone, with no sessionId.
                SessionManager.instance.removeSubscriber(streamId, result)
            }
            "disconnectSession" -> {
                val sessionId: String = call.argument("sessionId") ?: return result.error("missing params","","")
                SessionManager.instance.disconnectSession(sessionId, result)
            }
            "sendSignal" -> {
                val sessionId: String = call.argument("sessionId") ?: return result.error("missing params","","")
                val signal: Map<String, Any> = call.argument("signal") ?: return result.error("missing params","","")
                SessionManager.instance.sendSignal(sessionId, signal, result)
            }
            "publishAudio" -> {
                val publisherId: String = call.argument("publisherId") ?: return result.error("missing params","","")
                val pubAudio: Boolean = call.argument("pubAudio") ?: return result.error("missing params","","")
                SessionManager.instance.publishAudio(publisherId, pubAudio)
                // For this and the other setter branches, the empty-string success is sent as soon
                // as the SessionManager call returns, without waiting for any outcome.
                result.success("")
            }
            "publishVideo" -> {
                val publisherId: String = call.argument("publisherId") ?: return result.error("missing params","","")
                val pubVideo: Boolean = call.argument("pubVideo") ?: return result.error("missing params","","")
                SessionManager.instance.publishVideo(publisherId, pubVideo)
                result.success("")
            }
            "destroyPublisher" -> {
                val publisherId: String = call.argument("publisherId") ?: return result.error("missing params","","")
                SessionManager.instance.destroyPublisher(publisherId, result)
            }
            "changeCameraPosition" -> {
                val publisherId: String = call.argument("publisherId") ?: return result.error("missing params","","")
                val cameraPositionFront: Boolean = call.argument("cameraPositionFront") ?: return result.error("missing params","","")
                SessionManager.instance.changeCameraPosition(publisherId, cameraPositionFront)
                result.success("")
            }
            "subscribeToAudio" -> {
                val streamId: String = call.argument("streamId") ?: return result.error("missing params","","")
                val subAudio: Boolean = call.argument("subAudio") ?: return result.error("missing params","","")
                SessionManager.instance.subscribeToAudio(streamId, subAudio)
                result.success("")
            }
            "subscribeToVideo" -> {
                val streamId: String = call.argument("streamId") ?: return result.error("missing params","","")
                val subVideo: Boolean = call.argument("subVideo") ?: return result.error("missing params","","")
                SessionManager.instance.subscribeToVideo(streamId, subVideo)
                result.success("")
            }
            "setPreferredFrameRate" -> {
                val streamId: String = call.argument("streamId") ?: return result.error("missing params","","")
                val frameRate: Double = call.argument("frameRate") ?: return result.error("missing params","","")
                // The frame rate arrives as a Double and is narrowed to Float, so 29.97 becomes
                // 29.97f.
                SessionManager.instance.setPreferredFrameRate(streamId, frameRate.toFloat())
                result.success("")
            }
            "setPreferredResolution" -> {
                val streamId: String = call.argument("streamId") ?: return result.error("missing params","","")
                val resolution: Map<String, Any?> = call.argument("resolution") ?: return result.error("missing params","","")
                // The resolution map is passed on unchanged; this branch does not check its keys.
                SessionManager.instance.setPreferredResolution(streamId, resolution)
                result.success("")
            }
            "enableLogs" -> {
                val logLevel: Boolean = call.argument("logLevel") ?: return result.error("missing params","","")
                SessionManager.instance.enableLogs(logLevel)
                result.success("")
            }
            else -> {
                // Unknown method names reply notImplemented, which the Dart side receives as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }
}
