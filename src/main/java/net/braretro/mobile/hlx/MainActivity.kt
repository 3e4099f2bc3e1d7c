package net.braretro.mobile.hlx

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.zalbetia.digital.mobilesdk.ZalbetiaDigital

import io.flutter.embedding.android.e_2
import io.flutter.embedding.engine.b
import io.flutter.embedding.engine.f.a
import io.flutter.plugins.GeneratedPluginRegistrant

import l.b.d.a.c
import l.b.d.a.j_2

import net.braretro.mobile.hlx.chat.ChatManager
import net.braretro.mobile.hlx.googlefit.FitnessService
import net.braretro.mobile.hlx.googlefit.GoogleFitManager
import net.braretro.mobile.hlx.googlefit.SessionStore
import net.braretro.mobile.hlx.zendesk.ZendeskChat

import org.json.JSONObject

class MainActivity: e_2() {

    private var flutterEngine: b? = null
    private val helperChannelName: String = "flutter.native/helper"
    private val twilioChannelName = "flutter.native/twilio/chat"
    private val activityUploadChannelName = "flutter.native/activityUploader/status"

    /**
     * The engine is stored because invokeDartMethod reaches Dart through it.
     */
    override fun l(flutterEngine: b) {
        this.flutterEngine = flutterEngine
        Log.d("WORK_IN_PROGRESS", "===================== CONFIGURING THE FLUTTER ENGINE =====================")

        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // The ready callback must be set before the first accessGoogleFit call at the end of this
        // method.
        setupTokenRefresh()

        c(flutterEngine.h().i(), activityUploadChannelName).d(SessionStore.getInstance());

        c(flutterEngine.h().i(), twilioChannelName).d(getChatManager());

        j_2(
            flutterEngine.h().i(),
            helperChannelName
        ).e(j_2.c { call, result ->
            when (call.a) {
                "initZalbetia" -> {
                    ZalbetiaDigital.setActivity(this)
                    ZalbetiaDigital.init(this.application, call.a("token"), ZalbetiaInitCallback(result))

                    ZalbetiaDigital.setCustomParameter("isTest", call.a("isTest"))
                    ZalbetiaDigital.setCustomParameter("isDemo", call.a("isDemo"))
                    ZalbetiaDigital.setCustomParameter("isProd", call.a("isProd"))
                    ZalbetiaDigital.setCustomParameter("isBlocked", call.a("isBlocked"))
                }
                "showZalbetiaForm" -> {
                    // The reply on result comes from ZalbetiaFormCallback.
                    ZalbetiaDigital.showForm(call.a("formId"), ZalbetiaFormCallback(result))
                }
                "blockZalbetia" -> {
                    ZalbetiaDigital.setCustomParameter("isBlocked", true)
                }
                "unblockZalbetia" -> {
                    ZalbetiaDigital.setCustomParameter("isBlocked", false)
                }
                "logAnalyticEvent" -> {
                    result.success(
                        recordEvent(
                            call.a("eventName"),
                            call.a("eventParameters")
                        )
                    )
                }
                "setCredentialsWithUserID" -> {
                    // The session is saved before the new credentials are applied.
                    SessionStore.getInstance().save()
                    result.success(
                        applyCredentials(
                            call.a("userId"),
                            call.a("apiBase"),
                            call.a("apiKey"),
                            call.a("apiHash")
                        )
                    )
                }
                "clearCredentials" -> {
                    // Local session and Google Fit state are cleared before the null reply is
                    // sent.
                    SessionStore.getInstance().clear()
                    clearGoogleFit()
                    result.success(null)
                }
                "joinTwilioChannel" -> {
                    val cert = call.a<String>("token")
                    val uniqueChannelName = call.a<String>("uniqueChannelName")
                    joinChatChannel(cert, uniqueChannelName)
                }
                "sendTwilioChatMessage" -> {
                    val message = call.a<String>("message")
                    sendChatMessage(message)
                }
                "openZendeskChat" -> {
                    val zendesk = ZendeskChat(this)

                    val customParams = ArrayList<Any>()

                    // Each !! throws if its argument is missing. setCustomFields receives the
                    // values in the order they are added here.
                    customParams.add(call.a<Any>("appPackageName")!!)
                    customParams.add(call.a<Any>("appVersion")!!)
                    customParams.add(call.a<Any>("appBuildNumber")!!)
                    customParams.add(call.a<Any>("clientIdentifier")!!)
                    customParams.add(call.a<Any>("platform")!!)
                    customParams.add(call.a<Any>("userId")!!)
                    customParams.add(call.a<Any>("zGroupId")!!)
                    customParams.add(call.a<Any>("zClientId")!!)

                    zendesk.setUser(call.a("uid"), call.a("name"), call.a("email"))
                    zendesk.setCustomFields(customParams)
                    zendesk.startChat()
                }
                "authorizeGoogleFit" -> {
                    authorizeGoogleFit()
                }
                "hasShownConsentScreenBefore" -> {
                    // This runs the same authorization as "authorizeGoogleFit".
                    authorizeGoogleFit()
                }
                "accessGoogleFit" -> {
                    accessGoogleFit()
                }
                else -> result.notImplemented()
            }
        })
        // Google Fit access is first requested once all channels are registered.
        accessGoogleFit()
    }

    /**
     * Google Fit handles the result before the superclass does. It gets a new GoogleFitManager
     * here, not the shared instance.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        GoogleFitManager(this).handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Access is requested again on every resume.
        accessGoogleFit()
    }

    /**
     * Calls a Dart method on the helper channel with an empty argument. The reply goes through
     * MethodResultCallback.
     */
    private fun invokeDartMethod(method: String, callback: (String?, Throwable?) -> Unit) {
        val dartExecutor = flutterEngine?.h()
        dartExecutor?.h(a.c.a())
        j_2(dartExecutor?.i(), helperChannelName).d(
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
            // Any value that is not a String must be an Int, or the cast throws. For example,
            // {"screen":"home","count":2} gives putString("screen") and putInt("count").
            if (jsonParameters[key] is String) {
                val obj = jsonParameters[key]
                bundle.putString(key, obj as String)
            } else {
                val obj = jsonParameters[key]
                bundle.putInt(key, obj as Int)
            }
        }

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mFirebaseAnalytics.logEvent(eventName!!, bundle)
        return "success"
    }

    private fun applyCredentials(
        userId: String?,
        apiBase: String?,
        apiKey: String?,
        apiHash: String?
    ): String? {
        configureGoogleFitCredentials(userId, apiBase, apiKey, apiHash)
        // Dart receives the userId as the result of "setCredentialsWithUserID".
        return userId
    }

    fun getChatManager(): ChatManager {
        return ChatManager.getSharedInstance(this)
    }

    fun joinChatChannel(token: String?, uniqueChannelName: String?) {
        getChatManager().joinChannel(token, uniqueChannelName)
    }

    fun setupTokenRefresh() {
        // When Google Fit is ready, a token is requested from Dart on the UI thread.
        GoogleFitManager.setReadyCallback {
            activity.runOnUiThread {
                this.requestTokenRefresh { token, error ->
                    if (error != null) {
                        Log.e("WORK_IN_PROGRESS", "- - - - - - -  Android : Failed " + error.message)
                    } else {
                        // The refreshed token goes in the userId slot, and the other three
                        // credentials are passed as empty strings.
                        this.applyCredentials(token, "", "", "")
                    }
                }
            }
        }
    }

    fun requestTokenRefresh(callbacks: (String?, Throwable?) -> Unit) {
        invokeDartMethod("tokenRefresh", TokenRefreshCallback(callbacks))
    }

    fun sendChatMessage(message: String?) {
        getChatManager().sendMessage(message)
    }

    fun getGoogleFitManager(): FitnessService {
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
