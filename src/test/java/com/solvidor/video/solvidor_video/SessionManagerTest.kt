/*
 * Checks SessionManager's connection status codes, which session, connection and archive events
 * reach the Dart event sink, and the error codes of the plugin's replies. Every test works through
 * the VideoApp helpers, which send method calls and read the events they produce. Callbacks such
 * as onReconnecting are invoked on SessionManager directly, with the session held for the test's
 * room. The status is read again after each step, so each assertion sees the effect of the calls
 * made before it.
 */
package com.solvidor.video.solvidor_video

import com.opentok.android.OpentokError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: session status values, which events reach the sink, error replies. */
@RunWith(RobolectricTestRunner::class)
class SessionManagerTest : VideoApp() {
    private fun status() = SessionManager.instance.getConnectionStatus(room)

    @Test
    fun statusFollowsTheSession() {
        // The status goes 0 before connecting, 1 once connected, 3 while reconnecting, stays 3
        // after an error that is not a connection failure, returns to 1 when reconnected, and is 0
        // after disconnecting.
        assertEquals(0, status())
        connect()
        assertEquals(1, status())
        val session = OT.instance.sessions[room]!!
        SessionManager.instance.onReconnecting(session)
        assertEquals(3, status())
        SessionManager.instance.onError(session, OpentokError(OpentokError.Domain.SessionErrorDomain,
            OpentokError.ErrorCode.NotConnected, "not a connection failure"))
        assertEquals(3, status())
        SessionManager.instance.onReconnected(session)
        assertEquals(1, status())
        call("disconnectSession", """{"sessionId":"$room"}""")
        assertEquals(0, status())
    }

    @Test
    fun failedConnectionSetsStatusSix() {
        // An empty API key still gets a success reply. The failure arrives afterwards as exactly
        // one error event with the code ConnectionFailed, and the status becomes 6.
        assertEquals("success", connect(apiKey = "").value)
        assertEquals("ConnectionFailed", eventsWith("eventType", "error").single()["code"])
        assertEquals(6, status())
    }

    @Test
    fun connectionEventsReachTheSinkUntilTheConnectionCloses() {
        connect()
        connect()
        assertEquals(2, eventsWith("eventType", "connection").size)
        call("disconnectSession", """{"sessionId":"$room"}""")
        // Disconnecting sends one more connection event, and its videoType is close.
        assertEquals("close", eventsWith("eventType", "connection").last()["videoType"])
    }

    @Test
    fun archiveEventsReachTheSink() {
        connect()
        SessionManager.instance.onArchiveStarted(OT.instance.sessions[room]!!, "archive-1", "call")
        SessionManager.instance.onArchiveStopped(OT.instance.sessions[room]!!, "archive-1")
        // The stopped event carries an empty name, so the names read in order are call and then
        // the empty string.
        assertEquals(listOf("call", ""), eventsWith("archiveId", "archive-1").map { it["name"] })
    }

    @Test
    fun suppressedConnectionEventsDoNotReachTheSink() {
        connect("""{"connectionEventsSuppressed":true}""")
        connect("""{"connectionEventsSuppressed":true}""")
        assertTrue(eventsWith("eventType", "connection").isEmpty())
        // Suppression drops only the connection events; both session events still arrive.
        assertEquals(2, eventsWith("eventType", "session").size)
    }

    @Test
    fun eventsStopWhenTheDartSideCancels() {
        // The stream is cancelled before connecting, so not even the session event is delivered.
        dart.call("solvidor-video-events", "cancel", null)
        connect()
        assertTrue(events.isEmpty())
    }

    @Test
    fun subscribingToAnUnknownStreamSendsASubscriberError() {
        connect()
        // The reply is the requested stream id even when no such stream exists. The failure is
        // reported only as a subscriber event whose error code is StreamNotFound.
        assertEquals("none", call("subscribeToStream", """{"streamId":"none","sessionId":"$room","properties":{}}""").value)
        val error = eventsWith("videoType", "subscriber").single()["error"] as Map<*, *>
        assertEquals("StreamNotFound", error["code"])
    }

    @Test
    fun unknownSessionOrPublisherOrMissingParamsReplyErrors() {
        connect()
        // When the publisher or session is unknown, the reply's error code is the method name. A
        // call without its properties is answered with the code missing params.
        assertEquals("publish", call("publish", """{"sessionId":"$room","publisherId":"none"}""").code)
        assertEquals("publish", call("publish", """{"sessionId":"none","publisherId":"$pub"}""").code)
        assertEquals("sendSignal", call("sendSignal", """{"sessionId":"none","signal":{"type":"t","data":"d"}}""").code)
        assertEquals("subscribeToStream", call("subscribeToStream", """{"streamId":"s","sessionId":"none","properties":{}}""").code)
        assertEquals("missing params", call("initPublisher", """{"publisherId":"$pub"}""").code)
    }
}
