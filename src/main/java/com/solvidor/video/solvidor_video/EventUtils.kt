/*
 * Converts OpenTok SDK objects (connections, sessions, streams, errors and subscriber network
 * stats) into plain string-keyed maps that Flutter's codec can carry to Dart. Stream maps embed a
 * nested connection map built by prepareConnectionMap. The stream-property-changed builders wrap a
 * stream map together with the changed property's name and its old and new values. Every builder
 * returns an insertion-ordered map, since LinkedHashMap and mutableMapOf both keep keys in the
 * order they are added.
 */
package com.solvidor.video.solvidor_video

import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.SubscriberKit

object EventUtils {
    /**
     * Builds a one-entry map whose message may be null; unlike prepareErrorMap, it carries no
     * eventType and no code.
     */
    fun createError(message: String?): MutableMap<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        data["message"] = message
        return data
    }

    /**
     * Copies the three audio counters from one subscriber stats sample without computing rates or
     * differences.
     */
    fun prepareAudioNetworkStats(stats: SubscriberKit.SubscriberAudioStats): MutableMap<String, Any> {
        return mutableMapOf(
            Pair("audioPacketsLost", stats.audioPacketsLost),
            Pair("audioBytesReceived", stats.audioBytesReceived),
            Pair("audioPacketsReceived", stats.audioPacketsReceived)
        )
    }

    fun prepareConnectionMap(connection: Connection?): MutableMap<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        // A null connection yields an empty map rather than a tagged one, so receivers must
        // tolerate a missing eventType.
        if (connection != null) {
            data["eventType"] = "connection"
            data["connectionId"] = connection.connectionId
            // creationTime is sent as its toString() text, not as a numeric timestamp.
            data["creationTime"] = connection.creationTime.toString()
            data["data"] = connection.data
        }

        return data
    }

    fun prepareErrorMap(error: OpentokError): MutableMap<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        data["eventType"] = "error"
        data["message"] = error.message
        // The error code is sent in its string form rather than as the enum value.
        data["code"] = error.errorCode.toString()
        return data
    }

    fun prepareSessionMap(session: Session): MutableMap<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        data["eventType"] = "session"
        data["sessionId"] = session.sessionId

        // The connection key is only added once the session has a connection; before that the key
        // is absent rather than mapped to an empty map.
        if (session.connection != null) {
            data["connection"] = prepareConnectionMap(session.connection)
        }
        return data
    }

    fun prepareStreamMap(stream: Stream?, session: Session): MutableMap<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        // A null stream gives an empty map, so the property-changed builders still emit a stream
        // key.
        if (stream != null) {
            data["eventType"] = "stream"
            data["streamId"] = stream.streamId
            // Dimensions are widened to Double, so a 640 by 480 stream sends height 480.0 and
            // width 640.0.
            data["height"] = stream.videoHeight.toDouble()
            data["width"] = stream.videoWidth.toDouble()
            data["creationTime"] = stream.creationTime.toString()
            // The connectionId appears both here and inside the nested connection map built below.
            data["connectionId"] = stream.connection.connectionId
            data["sessionId"] = session.sessionId
            data["connection"] = prepareConnectionMap(stream.connection)
            data["name"] = stream.name
            data["hasAudio"] = stream.hasAudio()
            data["hasVideo"] = stream.hasVideo()
            // Every video type other than screen is reported as camera.
            if (stream.streamVideoType == Stream.StreamVideoType.StreamVideoTypeScreen) {
                data["videoType"] = "screen"
            } else {
                data["videoType"] = "camera"
            }
        }
        return data
    }

    /**
     * The three overloads differ only in the type of the old and new values (String, map or
     * Boolean), and Kotlin picks one from the static argument types.
     */
    fun prepareStreamPropertyChangedEventData(
        changedProperty: String?,
        oldValue: String?,
        newValue: String?,
        stream: Stream?,
        session: Session
    ): MutableMap<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        data["changedProperty"] = changedProperty
        data["oldValue"] = oldValue
        data["newValue"] = newValue
        data["stream"] = prepareStreamMap(stream, session)
        return data
    }

    fun prepareStreamPropertyChangedEventData(
        changedProperty: String?,
        oldValue: Map<String, Any?>?,
        newValue: Map<String, Any?>?,
        stream: Stream?,
        session: Session
    ): Map<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        data["changedProperty"] = changedProperty
        data["oldValue"] = oldValue
        data["newValue"] = newValue
        data["stream"] = prepareStreamMap(stream, session)
        return data
    }

    fun prepareStreamPropertyChangedEventData(
        changedProperty: String?,
        oldValue: Boolean?,
        newValue: Boolean?,
        stream: Stream?,
        session: Session
    ): Map<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        data["changedProperty"] = changedProperty
        data["oldValue"] = oldValue
        data["newValue"] = newValue
        data["stream"] = prepareStreamMap(stream, session)
        return data
    }

    /**
     * Mirrors prepareAudioNetworkStats for the video counters.
     */
    fun prepareVideoNetworkStats(stats: SubscriberKit.SubscriberVideoStats): MutableMap<String, Any> {
        return mutableMapOf(
            Pair("videoPacketsLost", stats.videoPacketsLost),
            Pair("videoBytesReceived", stats.videoBytesReceived),
            Pair("videoPacketsReceived", stats.videoPacketsReceived)
        )
    }
}
