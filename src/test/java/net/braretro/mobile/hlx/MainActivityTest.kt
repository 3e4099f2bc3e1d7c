/*
 * Tests MainActivity's native channels from the Dart side: every test builds a fresh activity,
 * wraps its engine in a DartSide and clears stored credentials first. Calls on the helper channel
 * are made through call(), which drains the main looper so replies and posted events have arrived
 * before the assertions. Status events are read by listening on the uploader's status channel and
 * keeping the "status" of each event. Fit consent is given by answering the started consent
 * activity with RESULT_OK, and one test serves the upload endpoint from a local HttpServer to
 * check the request's body and API key.
 */
package net.braretro.mobile.hlx

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The method channel that most calls in these tests go to; answer() on it also sets the
     * Dart-side replies to the app's calls on it.
     */
    private val helper = "flutter.native/helper"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide

    /**
     * Clearing credentials at the start means no test depends on credentials stored by an earlier
     * one.
     */
    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        dart = DartSide(activity.flutterEngine!!)
        call("clearCredentials")
    }

    /**
     * Empty json gives null arguments, as in call("blockZalbetia").
     */
    private fun call(method: String, json: String = ""): DartSide.Reply =
        dart.call(helper, method, DartSide.json(json)).also { ShadowLooper.idleMainLooper() }

    /**
     * Assumes every event is a success with a map value; an error event would make the cast throw.
     */
    private fun statuses(events: List<DartSide.Reply>) = events.map { (it.value as Map<*, *>)["status"] }

    /** Grants Google Fit access through the consent screen, as the user would. */
    private fun grantFitAccess() {
        // The consent screen is expected as the next for-result activity, with action
        // "fit.service.SIGN_IN"; answering RESULT_OK grants access.
        call("authorizeGoogleFit")
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("fit.service.SIGN_IN", consent.intent.action)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Drains the looper, so whatever the grant sets off, such as a tokenRefresh call or a
        // status event, has run before the caller checks it.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun zalbetiaInitShowBlockAndUnblock() {
        // show() quotes strings, so the expected text is success "true", the string, not the
        // Boolean.
        assertEquals("success \"true\"", call("initZalbetia", """{"token":"t","isBlocked":false}""").toString())
        // An empty token makes initZalbetia reply with an error.
        assertEquals("error", call("initZalbetia", """{"token":""}""").kind)
        call("initZalbetia", """{"token":"t","isBlocked":false}""")
        assertEquals("success \"true\"", call("showZalbetiaForm", """{"formId":"nps"}""").toString())
        // The form is checked through the title of the latest alert dialog, which is expected to
        // be the formId.
        assertEquals("nps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // While being blocked, blockZalbetia gets no reply at all, so kind stays null.
        assertEquals(null, call("blockZalbetia").kind)
        val blocked = call("showZalbetiaForm", """{"formId":"nps"}""")
        // When blocked, showZalbetiaForm fails with code "000" and a fixed details text.
        assertEquals("000" to "Failed while opening zalbetia form", blocked.code to blocked.details)
        call("unblockZalbetia")
        // After unblockZalbetia the same call succeeds again.
        assertEquals("success", call("showZalbetiaForm", """{"formId":"nps"}""").kind)
    }

    @Test
    fun logAnalyticEventLogsEachValueWithItsType() {
        // Clears the log, so the assertions see only this test's lines under the "FA" tag.
        ShadowLog.clear()
        // eventParameters is itself a JSON string inside the arguments; the expected log line
        // lists the parameters in key order, count before screen.
        val reply = call("logAnalyticEvent", """{"eventName":"screen_view","eventParameters":"{\"screen\":\"home\",\"count\":2}"}""")
        assertEquals("success \"success\"", reply.toString())
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg == "screen_view {count=2, screen=home}" })
        // Decimals, booleans and longs are logged too.
        val mixed = """{"eventName":"e","eventParameters":"{\"ratio\":0.5,\"on\":true,\"ms\":5000000000}"}"""
        // 5000000000 is beyond 32 bits and must still be logged as the whole number, next to a
        // Boolean and a decimal.
        assertEquals("success \"success\"", call("logAnalyticEvent", mixed).toString())
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg == "e {ms=5000000000, on=true, ratio=0.5}" })
    }

    @Test
    fun setAndClearCredentialsReachTheStatusChannel() {
        // Listens before the credentials are set, so no status is missed.
        val events = dart.listen("flutter.native/activityUploader/status")
        val reply = call("setCredentialsWithUserID", """{"userId":"user-1","apiBase":"","apiKey":"k","apiHash":"h"}""")
        assertEquals("success \"user-1\"", reply.toString())
        assertEquals("success null", call("clearCredentials").toString())
        // Setting credentials gives saved and then configured, and clearing them gives cleared, in
        // that order.
        assertEquals(listOf("saved", "configured", "cleared"), statuses(events))
    }

    @Test
    fun twilioJoinAndSendReachTheChatChannel() {
        // Listens first; joined, message and error events all come on this one channel.
        val events = dart.listen("flutter.native/twilio/chat")
        call("joinTwilioChannel", """{"token":"user-1","uniqueChannelName":"care"}""")
        call("sendTwilioChatMessage", """{"message":"hello"}""")
        // The latest successful "joined" event, whatever other events came before it.
        val joined = events.last { it.kind == "success" && (it.value as Map<*, *>)["event"] == "joined" }
        assertEquals("care", (joined.value as Map<*, *>)["channel"])
        // The last event is the sent message, with the join token "user-1" as its author.
        val message = events.last().value as Map<*, *>
        assertEquals(listOf("message", "user-1", "hello"), listOf(message["event"], message["author"], message["body"]))
        call("joinTwilioChannel", """{"token":"","uniqueChannelName":"care"}""")
        // An empty token makes the join fail, and the error reaches the event channel with code
        // CHAT_ERROR.
        assertEquals("CHAT_ERROR", events.last().code)
    }

    @Test
    fun openZendeskChatShowsTheChatWithTheCustomFields() {
        // The call shows the chat as an alert dialog, with the name and email as title and the
        // remaining fields as a map in the message.
        call("openZendeskChat", """{"appPackageName":"p","appVersion":"1.0","appBuildNumber":"7","clientIdentifier":"c",
            "platform":"android","userId":"u","zGroupId":"g","zClientId":"z","uid":"1","name":"Ada","email":"ada@x.org"}""")
        val chat = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Ada <ada@x.org>", chat.title)
        // The expected text fixes both the set of custom fields and their order, uid first.
        assertEquals("{uid=1, appPackageName=p, appVersion=1.0, appBuildNumber=7, clientIdentifier=c, platform=android, userId=u, zGroupId=g, zClientId=z}",
            chat.message)
        // A missing field fails the call.
        assertEquals("error", call("openZendeskChat", """{"uid":"1"}""").kind)
    }

    @Test
    fun authorizeGoogleFitShowsConsentAndTheGrantRefreshesTheToken() {
        // Answered before the grant, so the app's tokenRefresh call gets "fresh-token" and is
        // recorded in calls.
        val calls = dart.answer(helper, "tokenRefresh", "fresh-token")
        val events = dart.listen("flutter.native/activityUploader/status")
        grantFitAccess()
        assertEquals(listOf("tokenRefresh"), calls.map { it.method })
        assertEquals(listOf("configured"), statuses(events))
        // The refreshed token appears as userId in the configured event.
        assertEquals("fresh-token", (events.last().value as Map<*, *>)["userId"])
    }

    @Test
    fun consentDeclinedIsReported() {
        val events = dart.listen("flutter.native/activityUploader/status")
        // With no consent given yet, this call starts the consent activity.
        call("hasShownConsentScreenBefore")
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Cancelling the consent activity is reported as a single "denied" status.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("denied"), statuses(events))
    }

    @Test
    fun accessAndResumeRefreshTheTokenOnlyOnceGranted() {
        // Answered up front, so every tokenRefresh call is both answered and counted.
        val calls = dart.answer(helper, "tokenRefresh", "fresh-token")
        call("accessGoogleFit")
        controller.pause().resume()
        // Before access is granted, neither accessGoogleFit nor resuming asks for a token.
        assertTrue(calls.isEmpty())
        grantFitAccess()
        call("accessGoogleFit")
        controller.pause().resume()
        // Three refreshes: one at the grant, one from accessGoogleFit and one from the resume.
        assertEquals(3, calls.size)
    }

    @Test
    fun accessUploadsTheStepsWithTheCredentials() {
        // Counted down by the server thread once the upload has been read, so the test thread can
        // wait for it.
        val received = CountDownLatch(1)
        var body = ""
        var key: String? = null
        // Port 0 lets the system choose a free port, and the test reads it back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/activity") { exchange ->
            body = exchange.requestBody.readBytes().decodeToString()
            key = exchange.requestHeaders.getFirst("X-Api-Key")
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
            // Counted down only after body and key are stored, so the test reads them after the
            // await.
            received.countDown()
        }
        server.start()
        try {
            // Access is granted before listening starts, so that grant's status is not among the
            // events checked below.
            grantFitAccess()
            val events = dart.listen("flutter.native/activityUploader/status")
            dart.answer(helper, "tokenRefresh", "tok-1")
            // apiBase points the upload at the local server's chosen port.
            call("setCredentialsWithUserID", """{"userId":"user-1","apiBase":"http://127.0.0.1:${server.address.port}","apiKey":"k","apiHash":"h"}""")
            call("accessGoogleFit")
            // The upload runs off the main thread, so the test waits up to 10 s for the request to
            // arrive.
            assertTrue(received.await(10, TimeUnit.SECONDS))
            // Sleeps and then drains the looper, so statuses posted after the response, such as
            // "uploaded", are delivered.
            Thread.sleep(200)
            ShadowLooper.idleMainLooper()
            // The token from tokenRefresh is sent as userId, with steps 0, and the apiKey comes
            // back as the X-Api-Key header.
            assertEquals("""{"userId":"tok-1","steps":0}""" to "k", body to key)
            // Setting credentials gives saved and then configured, and accessGoogleFit gives
            // configured again, then uploading and uploaded.
            assertEquals(listOf("saved", "configured", "configured", "uploading", "uploaded"), statuses(events))
        } finally {
            // Stops the server in finally, so its port is released even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the helper does not know is answered with notImplemented, not with an error.
        assertEquals("notImplemented", call("noSuchMethod").kind)
    }

    @Test
    fun tokenRefreshRepliesOtherThanATokenAreNotApplied() {
        // Both answers below are not tokens: an empty string, and then the number 42.
        val events = dart.listen("flutter.native/activityUploader/status")
        dart.answer(helper, "tokenRefresh", "")
        grantFitAccess()
        dart.answer(helper, "tokenRefresh", 42)
        call("accessGoogleFit")
        // Neither the grant nor the access produces a status, so a reply that is not a token sets
        // no credentials.
        assertTrue(statuses(events).isEmpty())
    }

    @Test
    fun zalbetiaPluginChannel() {
        // The same Zalbetia methods are called on their own channel and are expected to give the
        // same results as on the helper channel.
        val plugin = "zalbetia_digital"
        assertEquals("success \"true\"", dart.call(plugin, "initZalbetia", DartSide.json("""{"token":"t","isBlocked":false}""")).toString())
        assertEquals("success \"true\"", dart.call(plugin, "showZalbetiaForm", DartSide.json("""{"formId":"f"}""")).toString())
        dart.call(plugin, "blockZalbetia", null)
        assertEquals("000", dart.call(plugin, "showZalbetiaForm", DartSide.json("""{"formId":"f"}""")).code)
        dart.call(plugin, "unblockZalbetia", null)
        assertEquals("success", dart.call(plugin, "showZalbetiaForm", DartSide.json("""{"formId":"f"}""")).kind)
        assertEquals("error", dart.call(plugin, "initZalbetia", DartSide.json("""{"token":""}""")).kind)
    }
}
