/*
 * Robolectric tests that drive the SDK plugin the way Dart would. The tests call methods on the
 * plugin's method channel, check each reply's kind, code, message and value, and collect events
 * from the manager and session event channels. Each test starts MainActivity with two cameras
 * registered and ends by terminating the session. Because events come from other threads, the
 * helpers idle the main looper after every call and poll the event lists for up to ten seconds.
 * Session tests run init first and wait for the session to report active before asserting.
 */
package ai.velteren.flutter_sdk

import ai.velteren.flutter_sdk.camera.VelterenCameraView
import ai.velteren.flutter_sdk.camera.VelterenCameraViewModel
import ai.velteren.hrv.api.HealthMonitorSession
import androidx.lifecycle.ViewModelProvider
import net.braretro.mobile.hlx.AppStart
import net.braretro.mobile.hlx.DartSide
import net.braretro.mobile.hlx.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The plugin as GeneratedPluginRegistrant registers it, played from the Dart side. */
@RunWith(RobolectricTestRunner::class)
class VelterenFlutterSdkPluginTest {
    private val channel = "plugins.velteren.ai/plugin"
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    /**
     * DartSide appends events to these lists as they arrive; the tests read them only after idling
     * the looper.
     */
    private lateinit var managerEvents: MutableList<DartSide.Reply>
    private lateinit var sessionEvents: MutableList<DartSide.Reply>

    @Before
    fun start() {
        AppStart.keepTargetSdkBehaviour()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two cameras are registered, one with each flag value, before any session is created.
        AppStart.addCamera(activity, true)
        AppStart.addCamera(activity, false)
        dart = DartSide(activity.flutterEngine!!)
        // The listeners are attached before any call, so no event sent by init or createSession is
        // missed.
        managerEvents = dart.listen("plugins.velteren.ai/health_manager_events")
        sessionEvents = dart.listen("plugins.velteren.ai/session_events")
    }

    /** One session at a time is allowed across the process, so each test gives its slot back. */
    @After
    fun terminate() {
        // Runs even in tests that never called init or created a session; the reply is not
        // checked.
        call("terminateSession")
    }

    private fun call(method: String, args: Any? = null): DartSide.Reply =
        dart.call(channel, method, args).also { ShadowLooper.idleMainLooper() }

    private fun waitFor(events: List<DartSide.Reply>, count: Int) = waitUntil { events.size >= count }

    private fun waitUntil(done: () -> Boolean) {
        // A ten-second limit; on timeout the loop just returns, and the assertions that follow
        // fail.
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Sleeping lets background threads make progress, and idling delivers what they posted
            // to the main looper.
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun init() {
        assertEquals("success", call("healthMonitorManagerInit", mapOf("licenseKey" to "KEY-1", "productId" to "product-1")).kind)
        // Init is expected to send two manager events: the enabled vital signs, then an error.
        waitFor(managerEvents, 2)
    }

    /**
     * Keeps only state_change events and maps each one to its payload, giving for example active,
     * terminating, terminated.
     */
    private fun states() = sessionEvents.map { it.value as Map<*, *> }.filter { it["event"] == "state_change" }.map { it["payload"] }

    private fun createSession(args: Map<String, Any>): DartSide.Reply {
        // Only a success reply leads to waiting; a refused create returns at once.
        val reply = call("createSession", args)
        // INIT is seen only when the camera opens after the plugin has started listening
        if (reply.kind == "success") waitUntil { states().lastOrNull() == "active" }
        return reply
    }

    /**
     * Under the licence used here, the init call itself succeeds, but every vital sign flag is
     * false and an error event with code 2024 follows.
     */
    @Test
    fun healthMonitorManagerInitIsRefusedByTheLicence() {
        init()
        val events = managerEvents.map { it.value as Map<*, *> }
        assertEquals("enabled_vital_signs", events[0]["event"])
        // infoCode is a number, not a flag, so it is left out before checking that every remaining
        // value is false.
        assertTrue((events[0]["payload"] as Map<*, *>).filterKeys { it != "infoCode" }.values.all { it == false })
        assertEquals(mapOf("event" to "error", "payload" to 2024), events[1])
        // The code sent with the enabled vital signs is also what getEnabledVitalSigns returns
        // later, and there are no offline measurements.
        assertEquals(51001, (call("getEnabledVitalSigns").value as Map<*, *>)["infoCode"])
        assertNull(call("getOfflineMeasurements").value)
    }

    @Test
    fun healthMonitorManagerInitWithoutKeyFails() {
        // No init is needed: an empty licence key alone gives an error reply with code 2007.
        val reply = call("healthMonitorManagerInit", mapOf("licenseKey" to "", "productId" to "product-1"))
        assertEquals("2007", reply.code)
    }

    @Test
    fun getVelterenVersionInfo() {
        // The reply must match both version strings exactly.
        assertEquals(mapOf("versionName" to "4.8.2", "versionCode" to "2"), call("getVelterenVersionInfo").value)
    }

    @Test
    fun createFaceSession() {
        init()
        // Only the face session gets a deviceOrientation; the other types are created without it.
        assertEquals("success", createSession(mapOf("type" to "face", "processingTime" to 60, "deviceOrientation" to 2)).kind)
        // The last state seen on the session channel and the state returned on request must both
        // be active.
        assertEquals("active", states().last())
        assertEquals("active", call("getSessionState").value)
    }

    @Test
    fun createFingerSession() {
        init()
        assertEquals("success", createSession(mapOf("type" to "finger", "processingTime" to 60)).kind)
        assertEquals("active", call("getSessionState").value)
    }

    @Test
    fun createDeviceEvaluationSession() {
        init()
        // device_evaluation is created without a processingTime, unlike face and finger.
        assertEquals("success", createSession(mapOf("type" to "device_evaluation")).kind)
        assertEquals("active", call("getSessionState").value)
    }

    @Test
    fun createSessionTerminatesTheEarlierSession() {
        init()
        // A second create while a session is active succeeds; the first session ends, so
        // terminating and terminated appear among the states.
        createSession(mapOf("type" to "face", "processingTime" to 60))
        assertEquals("success", createSession(mapOf("type" to "finger", "processingTime" to 60)).kind)
        assertTrue(states().containsAll(listOf("terminating", "terminated")))
        assertEquals("active", call("getSessionState").value)
    }

    @Test
    fun eventsReachDartAfterTheActivityIsAttachedAgain() {
        // The engine's plugins are detached and attached again before init, checking that events
        // still reach the listeners opened in start().
        activity.flutterEngine!!.plugins.run { detachFromActivity(); attachToActivity(activity) }
        init()
        assertEquals("error", (managerEvents[1].value as Map<*, *>)["event"])
        createSession(mapOf("type" to "finger", "processingTime" to 60))
        assertEquals("active", states().lastOrNull())
    }

    @Test
    fun createSessionNeedsTheManagerAKnownTypeAndAProcessingTime() {
        // Checked in this order: before init the missing manager is reported; after init a missing
        // processingTime and an unknown type are both unsupported, and a processingTime of 10
        // gives code 7002.
        assertEquals("Health manager has not been initialized", call("createSession", mapOf("type" to "face", "processingTime" to 60)).message)
        init()
        assertEquals("Unsupported session type", call("createSession", mapOf("type" to "face")).message)
        assertEquals("Unsupported session type", call("createSession", mapOf("type" to "palm", "processingTime" to 60)).message)
        assertEquals("7002", call("createSession", mapOf("type" to "face", "processingTime" to 10)).code)
    }

    @Test
    fun startAndStop() {
        init()
        createSession(mapOf("type" to "finger", "processingTime" to 60))
        assertEquals("success", call("start").kind)
        assertEquals("starting", call("getSessionState").value)
        // A second start while the session is still starting is refused.
        assertEquals("error", call("start").kind)
        assertEquals("success", call("stop").kind)
        // stop brings the session back to active, so the last three states are active, starting,
        // active.
        assertEquals(listOf("active", "starting", "active"), states().takeLast(3))
    }

    @Test
    fun terminateSessionFreesTheSlot() {
        init()
        createSession(mapOf("type" to "face", "processingTime" to 60))
        // Once terminated, getSessionState fails, and a new session can be created straight away.
        assertEquals("success", call("terminateSession").kind)
        assertEquals(listOf("terminating", "terminated"), states().takeLast(2))
        assertEquals("error", call("getSessionState").kind)
        assertEquals("success", call("createSession", mapOf("type" to "finger", "processingTime" to 60)).kind)
    }

    @Test
    fun cameraViewIsCreatedWithItsParameters() {
        val view = dart.view(activity, "plugins.velteren.ai/camera_view",
            mapOf("faceRectColor" to "#00FF00", "hideFaceRect" to true, "faceRectStroke" to 4.5))
        assertTrue(view.view is VelterenCameraView)
        // Parameters may come as a Map with a Double stroke or as a HashMap with an Int stroke;
        // both must create the camera view.
        assertTrue(dart.view(activity, "plugins.velteren.ai/camera_view", hashMapOf("faceRectStroke" to 4)).view is VelterenCameraView)
    }

    @Test
    fun aDisposedCameraViewNoLongerFollowsTheSession() {
        val view = dart.view(activity, "plugins.velteren.ai/camera_view", null)
        view.dispose()
        // The view model is taken from the activity after dispose, and setting TERMINATED there
        // must leave the view's alpha at 1.
        ViewModelProvider(activity).get(VelterenCameraViewModel::class.java).setSessionState(HealthMonitorSession.SessionState.TERMINATED)
        assertEquals(1f, view.view.alpha)
    }
}
