/*
 * A single shared registry in which every map is a public val that callers fill and clear
 * themselves, so an id added to one map is not added to or removed from any other.
 */
package com.solvidor.video.solvidor_video

import android.widget.FrameLayout
import com.opentok.android.Connection
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber

/**
 * The native objects of the plugin, shared by the method calls, the listeners and the platform
 * views. Sessions are keyed by session id, publishers by publisher id, subscribers and streams by
 * stream id, connections by connection id.
 */
class OT {
    val sessions = HashMap<String, Session>()
    val publishers = HashMap<String, Publisher>()
    val subscribers = HashMap<String, Subscriber>()
    val subscriberStreams = HashMap<String, Stream>()
    val connections = HashMap<String, Connection>()
    val publisherViewContainers = HashMap<String, FrameLayout>()
    val subscriberViewContainers = HashMap<String, FrameLayout>()
    val androidOnTopMap = HashMap<String, String>()
    val androidZOrderMap = HashMap<String, String>()

    companion object {
        // @JvmField lets Java read OT.instance directly as a static field instead of going through
        // Companion.
        @JvmField
        val instance = OT()
    }
}
