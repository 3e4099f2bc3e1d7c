/*
 * Hosts the Flutter UI and bridges Dart to native services over channels on the engine's binary
 * messenger. The helper method channel dispatches Dart calls by method name to Zalbetia surveys,
 * Firebase Analytics, a Twilio chat manager, Zendesk chat and a Google Fit manager, with Zalbetia
 * replies arriving later through callback objects. The same helper channel is used in reverse to
 * ask Dart for a token once Google Fit reports ready. Two event channels stream upload status and
 * chat events to Dart from shared instances.
 */
package net.braretro.mobile.hlx

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.zalbetia.digital.mobilesdk.ZalbetiaDigital

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import net.braretro.mobile.hlx.chat.ChatManager
import net.braretro.mobile.hlx.googlefit.FitnessService
import net.braretro.mobile.hlx.googlefit.GoogleFitManager
import net.braretro.mobile.hlx.googlefit.SessionStore
import net.braretro.mobile.hlx.zendesk.ZendeskChat

import org.json.JSONObject

class MainActivity: FlutterFragmentActivity() {

    /**
     * Kept from configureFlutterEngine so invokeDartMethod can reach Dart later; it is null until
     * the engine has been configured.
     */
    private var flutterEngine: FlutterEngine? = null
    /**
     * Used both for Dart-to-native calls handled below and for native-to-Dart calls from
     * invokeDartMethod, so the Dart side must use the same name in both directions.
     */
    private val helperChannelName: String = "flutter.native/helper"
    private val twilioChannelName = "flutter.native/twilio/chat"
    private val activityUploadChannelName = "flutter.native/activityUploader/status"

    /**
     * Order here: plugins are registered first, then the Google Fit ready callback, then the
     * channels, and a Google Fit access attempt last.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        this.flutterEngine = flutterEngine
        Log.d("WORK_IN_PROGRESS", "===================== CONFIGURING THE FLUTTER ENGINE =====================")

        GeneratedPluginRegistrant.registerWith(flutterEngine)

        setupTokenRefresh()

        // Upload status events come from the SessionStore instance, the same one that the
        // credential branches below save and clear.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, activityUploadChannelName).setStreamHandler(SessionStore.getInstance());

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, twilioChannelName).setStreamHandler(getChatManager());

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            helperChannelName
        ).setMethodCallHandler(MethodChannel.MethodCallHandler { call, result ->
            when (call.method) {
                "initZalbetia" -> {
                    // The activity is handed over before init. The reply to Dart is sent by
                    // ZalbetiaInitCallback when the SDK reports back, not in this branch.
                    ZalbetiaDigital.setActivity(this)
                    ZalbetiaDigital.init(this.application, call.argument("token"), ZalbetiaInitCallback(result))

                    // These flags are set right after init returns, without waiting for its
                    // callback; a missing argument is passed on as null.
                    ZalbetiaDigital.setCustomParameter("isTest", call.argument("isTest"))
                    ZalbetiaDigital.setCustomParameter("isDemo", call.argument("isDemo"))
                    ZalbetiaDigital.setCustomParameter("isProd", call.argument("isProd"))
                    ZalbetiaDigital.setCustomParameter("isBlocked", call.argument("isBlocked"))
                }
                "showZalbetiaForm" -> {
                    // The reply on result comes from ZalbetiaFormCallback.
                    ZalbetiaDigital.showForm(call.argument("formId"), ZalbetiaFormCallback(result))
                }
                "blockZalbetia" -> {
                    // Block and unblock only overwrite the isBlocked parameter that initZalbetia
                    // first set from its arguments.
                    ZalbetiaDigital.setCustomParameter("isBlocked", true)
                }
                "unblockZalbetia" -> {
                    ZalbetiaDigital.setCustomParameter("isBlocked", false)
                }
                "logAnalyticEvent" -> {
                    // Replies with the string that recordEvent returns, which is "success"
                    // whenever it completes without throwing.
                    result.success(
                        recordEvent(
                            call.argument("eventName"),
                            call.argument("eventParameters")
                        )
                    )
                }
                "setCredentialsWithUserID" -> {
                    // The session store is saved before the credentials reach Google Fit, and Dart
                    // receives the userId back as the reply.
                    SessionStore.getInstance().save()
                    result.success(
                        applyCredentials(
                            call.argument("userId"),
                            call.argument("apiBase"),
                            call.argument("apiKey"),
                            call.argument("apiHash")
                        )
                    )
                }
                "clearCredentials" -> {
                    // Clearing mirrors setCredentialsWithUserID: session store first, then Google
                    // Fit, then a null reply to Dart.
                    SessionStore.getInstance().clear()
                    clearGoogleFit()
                    result.success(null)
                }
                "joinTwilioChannel" -> {
                    // Token and channel name go to the chat manager as given, null included.
                    val token = call.argument<String>("token")
                    val uniqueChannelName = call.argument<String>("uniqueChannelName")
                    joinChatChannel(token, uniqueChannelName)
                }
                "sendTwilioChatMessage" -> {
                    val message = call.argument<String>("message")
                    sendChatMessage(message)
                }
                "openZendeskChat" -> {
                    val zendesk = ZendeskChat(this)

                    // setCustomFields receives these values by position, so the order of the adds
                    // is the order of the fields. Each argument is forced with !!, so a missing
                    // one throws before the chat starts.
                    val customParams = ArrayList<Any>()

                    customParams.add(call.argument<Any>("appPackageName")!!)
                    customParams.add(call.argument<Any>("appVersion")!!)
                    customParams.add(call.argument<Any>("appBuildNumber")!!)
                    customParams.add(call.argument<Any>("clientIdentifier")!!)
                    customParams.add(call.argument<Any>("platform")!!)
                    customParams.add(call.argument<Any>("userId")!!)
                    customParams.add(call.argument<Any>("zGroupId")!!)
                    customParams.add(call.argument<Any>("zClientId")!!)

                    zendesk.setUser(call.argument("uid"), call.argument("name"), call.argument("email"))
                    zendesk.setCustomFields(customParams)
                    zendesk.startChat()
                }
                "authorizeGoogleFit" -> {
                    authorizeGoogleFit()
                }
                "hasShownConsentScreenBefore" -> {
                    // Runs the same Google Fit authorization as the authorizeGoogleFit branch.
                    authorizeGoogleFit()
                }
                "accessGoogleFit" -> {
                    accessGoogleFit()
                }
                else -> result.notImplemented()
            }
        })
        // Access is attempted once when the engine is configured and again on every onResume.
        accessGoogleFit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to a new GoogleFitManager built on this activity, not to the one from
        // getGoogleFitManager, before the superclass handles it.
        GoogleFitManager(this).handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        accessGoogleFit()
    }

    /**
     * Runs Dart's default entrypoint on the stored engine, then calls method on the helper channel
     * with an empty string argument. MethodResultCallback turns Dart's reply into the (value,
     * error) pair that callback receives.
     */
    private fun invokeDartMethod(method: String, callback: (String?, Throwable?) -> Unit) {
        val dartExecutor = flutterEngine?.dartExecutor
        dartExecutor?.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        MethodChannel(dartExecutor?.binaryMessenger, helperChannelName).invokeMethod(
            method,
            "",
            MethodResultCallback(callback, method)
        )
    }

    @SuppressLint("MissingPermission")
    private fun recordEvent(eventName: String?, eventParameters: String?): String? {
        val bundle = Bundle()

        val jsonParameters = JSONObject(eventParameters!!)
        val parametersKeys: Iterator<String> = jsonParameters.keys()

        while (parametersKeys.hasNext()) {
            val key = parametersKeys.next()
            // Each value keeps its JSON type. For example, {"screen":"home","count":2}
            // gives putString("screen") and putInt("count").
            if (jsonParameters[key] is String) {
                bundle.putString(key, jsonParameters.getString(key))
            } else {
                // Values of any other type, such as nested objects, arrays or JSON null, are left
                // out of the bundle.
                when (val obj = jsonParameters[key]) {
                    is Int -> bundle.putInt(key, obj)
                    is Long -> bundle.putLong(key, obj)
                    is Double -> bundle.putDouble(key, obj)
                    is Boolean -> bundle.putBoolean(key, obj)
                }
            }
        }

        FirebaseAnalytics.getInstance(this).logEvent(eventName!!, bundle)
        return "success"
    }

    /**
     * Forwards the credentials to Google Fit and returns userId, which becomes the reply sent to
     * Dart.
     */
    private fun applyCredentials(
        userId: String?,
        apiBase: String?,
        apiKey: String?,
        apiHash: String?
    ): String? {
        configureGoogleFitCredentials(userId, apiBase, apiKey, apiHash)
        return userId
    }

    fun getChatManager(): ChatManager {
        return ChatManager.getSharedInstance(this)
    }

    fun joinChatChannel(token: String?, uniqueChannelName: String?) {
        getChatManager().joinChannel(token, uniqueChannelName)
    }

    fun setupTokenRefresh() {
        // When GoogleFitManager reports ready, asks Dart for a token on the UI thread. A failure
        // is only logged; a token is applied as the userId, with empty base, key and hash.
        GoogleFitManager.setReadyCallback {
            activity.runOnUiThread {
                this.requestTokenRefresh { token, error ->
                    if (error != null) {
                        Log.e("WORK_IN_PROGRESS", "- - - - - - -  Android : Failed " + error.message)
                    } else {
                        this.applyCredentials(token, "", "", "")
                    }
                }
            }
        }
    }

    fun requestTokenRefresh(callback: (String?, Throwable?) -> Unit) {
        // TokenRefreshCallback passes Dart's reply on to callback unchanged.
        invokeDartMethod("tokenRefresh", TokenRefreshCallback(callback))
    }

    fun sendChatMessage(message: String?) {
        getChatManager().sendMessage(message)
    }

    fun getGoogleFitManager(): FitnessService {
        // Configure, authorize, access and clear all fetch the manager here; onActivityResult and
        // setupTokenRefresh reach GoogleFitManager by other routes.
        return GoogleFitManager.getSharedInstance(this)
    }

    fun configureGoogleFitCredentials(
        userId: String?,
        apiBase: String?,
        apiKey: String?,
        apiHash: String?
    ) {
        getGoogleFitManager().configure(userId, apiBase, apiKey, apiHash)
    }

    fun authorizeGoogleFit() {
        getGoogleFitManager().authorize()
    }

    fun accessGoogleFit() {
        getGoogleFitManager().access()
    }

    fun clearGoogleFit() {
        getGoogleFitManager().clear()
    }
}
