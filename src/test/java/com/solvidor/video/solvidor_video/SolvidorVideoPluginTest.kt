/*
 * Drives the video plugin through the running app's Flutter engine, the way the Dart side would.
 * VideoApp starts MainActivity and listens on the event channel. Its call helper sends one method
 * and then runs the main looper, so replies and events are in place before any assertion. connect,
 * publish and subscribe build on each other, and each returns what the next step needs. The tests
 * check each reply together with the state kept in OT.instance's sessions, publishers, subscribers
 * and subscriberStreams maps, and they look up the platform views that the plugin creates.
 */
package com.solvidor.video.solvidor_video

import android.widget.ImageView
import android.widget.TextView
import net.braretro.mobile.hlx.DartSide
import net.braretro.mobile.hlx.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The app as it starts, with the Dart side listening to the plugin's events; ids are new for each test. */
abstract class VideoApp {
    lateinit var activity: MainActivity
    lateinit var dart: DartSide
    lateinit var events: MutableList<DartSide.Reply>
    /**
     * System.nanoTime makes the session id new for every test, so state kept by session id from an
     * earlier test in the same JVM cannot match it.
     */
    val room = "room-${System.nanoTime()}"
    /**
     * Derived from the room, so a room of room-42 gives pub-room-42.
     */
    val pub = "pub-$room"

    @Before
    fun start() {
        // setup() takes the activity through its start-up lifecycle; the !! fails the test at once
        // if that leaves no Flutter engine.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine!!)
        // The returned list keeps filling as the plugin emits events, and tests read it after each
        // call has run the looper.
        events = dart.listen("solvidor-video-events")
    }

    /**
     * Without idling the main looper, work the plugin posts back, such as events, would not have
     * run when the caller asserts.
     */
    fun call(method: String, args: String = "{}"): DartSide.Reply =
        dart.call("solvidor_video", method, DartSide.json(args)).also { ShadowLooper.idleMainLooper() }

    /**
     * options is spliced into the JSON unquoted, so it must itself be a JSON object. Passing an
     * empty apiKey is how the tests make the connection fail.
     */
    fun connect(options: String = "{}", apiKey: String = "key") =
        call("initSession", """{"apiKey":"$apiKey","sessionId":"$room","token":"t","sessionOptions":$options}""")

    /** Events whose key has the value, as maps. */
    fun eventsWith(key: String, value: Any?) =
        events.map { it.value as Map<*, *> }.filter { it[key] == value }

    /** Connects, publishes a screen publisher and returns its stream id. */
    fun publish(): String {
        connect()
        // The screen video source and the publisher's name reappear later as videoType and name in
        // the stream events.
        call("initPublisher", """{"publisherId":"$pub","properties":{"videoSource":"screen","name":"$pub"}}""")
        call("publish", """{"sessionId":"$room","publisherId":"$pub"}""")
        // single() fails unless exactly one publisher event was sent, so publish() can run only
        // once per test.
        return eventsWith("videoType", "publisher").single()["streamId"] as String
    }

    /** Publishes, subscribes to the stream in the same session and returns the stream id. */
    fun subscribe(): String {
        val streamId = publish()
        // The subscriber joins the same session that published the stream.
        call("subscribeToStream", """{"streamId":"$streamId","sessionId":"$room","properties":{}}""")
        return streamId
    }
}

@RunWith(RobolectricTestRunner::class)
class SolvidorVideoPluginTest : VideoApp() {
    @Test
    fun initSessionConnectsAndSendsTheSession() {
        // The reply value is the string success, and exactly one session event follows, carrying
        // the new connection's id.
        assertEquals("success", connect().value)
        val session = eventsWith("eventType", "session").single()
        assertEquals(room, session["sessionId"])
        assertNotNull((session["connection"] as Map<*, *>)["connectionId"])
    }

    @Test
    fun getSessionInfoGivesStatusOrNull() {
        connect()
        val info = call("getSessionInfo", """{"sessionId":"$room"}""").value as Map<*, *>
        assertEquals(room, info["sessionId"])
        assertEquals(1, info["connectionStatus"])
        // An unknown session id is not an error: the reply is still success, with a null value.
        val unknown = call("getSessionInfo", """{"sessionId":"none-$room"}""")
        assertEquals("success", unknown.kind)
        assertNull(unknown.value)
    }

    @Test
    fun initPublisherStoresThePublisher() {
        assertEquals("success", call("initPublisher", """{"publisherId":"$pub","properties":{"publishAudio":false}}""").value)
        // Properties from Dart are applied when the publisher is created, so publishAudio false is
        // already in effect on the stored publisher.
        assertFalse(OT.instance.publishers[pub]!!.publishAudio)
    }

    @Test
    fun publishSendsTheStreamToThePublisherAndThePeers() {
        val streamId = publish()
        // The second client of the session is told about the existing stream, so the last event
        // for that stream id is what it received.
        connect() // a second client of the same session id
        val received = eventsWith("streamId", streamId).last()
        // The videoType comes from the publisher's screen video source, and the name comes from
        // the publisher's name property.
        assertEquals("screen", received["videoType"])
        assertEquals(pub, received["name"])
        assertEquals(room, received["sessionId"])
    }

    @Test
    fun subscribeToStreamConnectsASubscriber() {
        val streamId = publish()
        // On success, the reply value is the subscribed stream's id.
        val reply = call("subscribeToStream", """{"streamId":"$streamId","sessionId":"$room","properties":{"preferredFrameRate":20.0}}""")
        assertEquals(streamId, reply.value)
        val connected = eventsWith("videoType", "subscriber").single()
        assertEquals(streamId, (connected["stream"] as Map<*, *>)["streamId"])
        // The Dart double 20.0 arrives on the subscriber as the float 20f.
        assertEquals(20f, OT.instance.subscribers[streamId]!!.preferredFrameRate)
    }

    @Test
    fun removeSubscriberDropsItAndItsEvents() {
        val streamId = subscribe()
        val subscriber = OT.instance.subscribers[streamId]!!
        assertEquals("success", call("removeSubscriber", """{"streamId":"$streamId"}""").value)
        assertNull(OT.instance.subscribers[streamId])
        // Running the looper for a second gives a still-attached subscriber time to receive
        // frames. The drawable stays null, so the removed subscriber's view is no longer fed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull((subscriber.view as ImageView).drawable)
        call("publishVideo", """{"publisherId":"$pub","pubVideo":false}""")
        // A video change after the removal produces no publishVideo event, so the subscriber's
        // listeners went with it.
        assertTrue(eventsWith("reason", "publishVideo").isEmpty())
    }

    @Test
    fun disconnectSessionEndsIt() {
        connect()
        assertEquals("success", call("disconnectSession", """{"sessionId":"$room"}""").value)
        // The last session event after disconnecting has no connection. getSessionInfo then
        // answers null, and the status is 0.
        val ended = eventsWith("eventType", "session").last()
        assertNull(ended["connection"])
        assertNull(call("getSessionInfo", """{"sessionId":"$room"}""").value)
        assertEquals(0, SessionManager.instance.getConnectionStatus(room))
    }

    @Test
    fun sendSignalReachesTheSessionOrOneConnection() {
        connect()
        // The first client's connection id is kept, so a signal can be addressed to that one
        // client after the second joins.
        val first = OT.instance.sessions[room]!!.connection.connectionId
        connect()
        call("sendSignal", """{"sessionId":"$room","signal":{"type":"chat","data":"all"}}""")
        // A signal without a to field reaches both clients of the room, giving two events whose
        // data is all.
        assertEquals(2, eventsWith("data", "all").size)
        call("sendSignal", """{"sessionId":"$room","signal":{"type":"chat","data":"one","to":"$first"}}""")
        // A signal addressed to one connection id arrives exactly once.
        assertEquals("chat", eventsWith("data", "one").single()["type"])
    }

    @Test
    fun publishAudioSwitchesTheStreamAudio() {
        val streamId = publish()
        // Setters such as publishAudio reply with an empty string, not success. The change shows
        // on the published stream held in subscriberStreams.
        assertEquals("", call("publishAudio", """{"publisherId":"$pub","pubAudio":false}""").value)
        assertFalse(OT.instance.subscriberStreams[streamId]!!.hasAudio())
    }

    @Test
    fun publishVideoIsToldToSubscribers() {
        val streamId = subscribe()
        assertEquals("", call("publishVideo", """{"publisherId":"$pub","pubVideo":false}""").value)
        // Exactly one event gives publishVideo as its reason, and the stream it carries reports
        // hasVideo false.
        val disabled = eventsWith("reason", "publishVideo").single()
        assertEquals(false, (disabled["stream"] as Map<*, *>)["hasVideo"])
        assertFalse(OT.instance.subscriberStreams[streamId]!!.hasVideo())
    }

    @Test
    fun destroyPublisherEndsItsStream() {
        val streamId = publish()
        assertEquals("success", call("destroyPublisher", """{"publisherId":"$pub"}""").value)
        // Destroying the publisher ends its stream, so the last event for the stream id has the
        // videoType close, and the publisher is removed from the map.
        assertEquals("close", eventsWith("streamId", streamId).last()["videoType"])
        assertNull(OT.instance.publishers[pub])
    }

    @Test
    fun changeCameraPositionCyclesTheCamera() {
        call("initPublisher", """{"publisherId":"$pub","properties":{"cameraPosition":"back"}}""")
        // The cameraPosition back creates the publisher on the rear camera. cameraPositionFront
        // true then moves it to the front.
        assertFalse(OT.instance.publishers[pub]!!.isFrontCamera)
        assertEquals("", call("changeCameraPosition", """{"publisherId":"$pub","cameraPositionFront":true}""").value)
        assertTrue(OT.instance.publishers[pub]!!.isFrontCamera)
    }

    @Test
    fun subscribeToAudioSwitchesTheSubscriber() {
        val streamId = subscribe()
        assertEquals("", call("subscribeToAudio", """{"streamId":"$streamId","subAudio":false}""").value)
        // subAudio false turns audio off on the subscriber held for that stream.
        assertFalse(OT.instance.subscribers[streamId]!!.subscribeToAudio)
    }

    @Test
    fun subscribeToVideoIsReported() {
        val streamId = subscribe()
        assertEquals("", call("subscribeToVideo", """{"streamId":"$streamId","subVideo":false}""").value)
        // Turning subscriber video off is reported as one event whose reason is subscribeToVideo
        // and whose videoType is subscriber.
        assertEquals("subscriber", eventsWith("reason", "subscribeToVideo").single()["videoType"])
    }

    @Test
    fun setPreferredFrameRateTakesTheDartDouble() {
        val streamId = subscribe()
        assertEquals("", call("setPreferredFrameRate", """{"streamId":"$streamId","frameRate":15.0}""").value)
        // The frameRate arrives from Dart as a double, 15.0, and is stored on the subscriber as
        // the float 15f.
        assertEquals(15f, OT.instance.subscribers[streamId]!!.preferredFrameRate)
    }

    @Test
    fun setPreferredResolutionNeedsWidthAndHeight() {
        val streamId = subscribe()
        assertEquals("", call("setPreferredResolution", """{"streamId":"$streamId","resolution":{"width":320,"height":240}}""").value)
        assertEquals(240, OT.instance.subscribers[streamId]!!.preferredResolution.height)
        // Without a height, the resolution is not applied. assertSame then shows the subscriber
        // holds the library's own NO_PREFERRED_RESOLUTION object.
        call("setPreferredResolution", """{"streamId":"$streamId","resolution":{"width":320}}""")
        assertSame(com.opentok.android.SubscriberKit.NO_PREFERRED_RESOLUTION, OT.instance.subscribers[streamId]!!.preferredResolution)
    }

    @Test
    fun enableLogsSwitchesLogging() {
        // logLevel is sent as a boolean, and the flag is read back from SessionManager after each
        // call.
        assertEquals("", call("enableLogs", """{"logLevel":false}""").value)
        assertFalse(SessionManager.instance.logsEnabled)
        call("enableLogs", """{"logLevel":true}""")
        assertTrue(SessionManager.instance.logsEnabled)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // startArchive is not handled by the plugin, so the reply kind is notImplemented.
        assertEquals("notImplemented", call("startArchive").kind)
    }

    @Test
    fun publisherViewShowsTheCapturedScreen() {
        publish()
        // dart.view creates the platform view registered under that type name, with the given JSON
        // as its creation arguments.
        val view = dart.view(activity, "solvidor-video-publisher", DartSide.json("""{"publisherId":"$pub"}""")).view
        assertSame(OT.instance.publishers[pub]!!.view, view)
        assertEquals(ImageView.ScaleType.CENTER_CROP, (view as ImageView).scaleType)
        assertNotNull(view.drawable)
        // Null creation arguments give a TextView in place of the publisher's view.
        assertTrue(dart.view(activity, "solvidor-video-publisher", null).view is TextView)
    }

    @Test
    fun subscriberViewShowsThePublishedFrames() {
        val streamId = subscribe()
        // The looper runs for a second so that published frames reach the subscriber's view before
        // it is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val view = dart.view(activity, "solvidor-video-subscriber", DartSide.json("""{"streamId":"$streamId"}""")).view
        assertSame(OT.instance.subscribers[streamId]!!.view, view)
        assertNotNull((view as ImageView).drawable)
        // A stream id with no subscriber also gives a TextView.
        assertTrue(dart.view(activity, "solvidor-video-subscriber", DartSide.json("""{"streamId":"none"}""")).view is TextView)
    }
}
