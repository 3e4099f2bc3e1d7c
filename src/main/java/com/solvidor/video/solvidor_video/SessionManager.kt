/*
 * Bridges a Flutter plugin to the OpenTok Android SDK. Method-channel calls create, connect,
 * publish, subscribe to and tear down sessions, publishers and subscribers. SDK callbacks are
 * turned into maps and pushed to Flutter through one event sink. Native objects live in id-keyed
 * maps on OT.instance (sessions, publishers, subscribers, subscriberStreams, connections and view
 * containers); the command methods read these maps and the callbacks fill and prune them. The
 * required order is initSession, then connect, then initPublisher and publish, and
 * subscribeToStream only once a stream has been stored; commands whose object is missing from
 * those maps answer with an error or do nothing.
 */
package com.solvidor.video.solvidor_video

import android.app.Activity
import android.util.Log
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import com.opentok.android.VideoUtils
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements every session, publisher and subscriber listener plus the event stream handler, so
 * one object receives all SDK callbacks for the objects it registers itself on and forwards them
 * through eventSink. onConnected and onDisconnected exist once for Session and once for
 * SubscriberKit, onReconnected likewise, and onError also has a PublisherKit overload; the
 * parameter type decides which one runs.
 */
class SessionManager :
    Session.SessionListener, PublisherKit.PublisherListener, PublisherKit.AudioLevelListener,
    SubscriberKit.SubscriberListener, Session.SignalListener, Session.ConnectionListener,
    Session.ReconnectionListener,
    Session.ArchiveListener, Session.StreamPropertiesListener, SubscriberKit.AudioLevelListener, SubscriberKit.AudioStatsListener,
    SubscriberKit.VideoStatsListener,
    SubscriberKit.VideoListener, SubscriberKit.StreamListener,
    EventChannel.StreamHandler {

    /**
     * Set by onListen and cleared by onCancel. While it is null each callback still runs, but the
     * safe call drops its event, so events raised before Flutter listens are lost rather than
     * queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Latest status number per session id, written only through setConnectionStatus: 1 on connect
     * or reconnect, 3 while reconnecting, 6 when onError sees a failed connection, 0 on
     * disconnect. Nothing in this class removes entries, so a disconnected session keeps reading
     * 0. As a ConcurrentHashMap it tolerates reads and writes from different threads.
     */
    private val connectionStatusMap = ConcurrentHashMap<String, Int>()
    /**
     * Read by printLogs on every call; logging stays on until enableLogs changes it.
     */
    var logsEnabled = true

    companion object {
        @JvmField
        var instance = SessionManager()
    }

    /**
     * Toggles the camera with cycleCamera on each call, whatever side is active now; an unknown
     * publisher id does nothing.
     */
    fun changeCameraPosition(publisherId: String, cameraPositionFront: Boolean?) {
        val publisher = OT.instance.publishers[publisherId]
        publisher?.cycleCamera()
    }

    /**
     * Only starts the connect on the SDK side. Success here means the call was made; the real
     * outcome arrives later through onConnected or onError.
     */
    fun connect(sessionId: String, token: String?, result: MethodChannel.Result) {
        val session = OT.instance.sessions[sessionId]
        if (session != null) {
            session.connect(token)
            result.success("success")
        } else {
            // Reached when initSession has not run for this id, or when onDisconnected has since
            // removed the session.
            result.error(
                "Session",
                "Error connecting to session. Could not find native session instance",
                ""
            )
        }
    }

    /**
     * Tears down in a fixed order: clear and drop the view container, unpublish from the
     * publisher's session if it is still registered, stop the capturer, then forget the publisher.
     * Always answers success, even for an unknown id.
     */
    fun destroyPublisher(publisherId: String, result: MethodChannel.Result) {
        val publisher = OT.instance.publishers[publisherId]
        // The session is looked up in the registry by the publisher's session id rather than used
        // directly, so a session already removed by onDisconnected is not unpublished from.
        val session = if (publisher?.session != null && publisher.session.sessionId != null) {
            OT.instance.sessions[publisher.session.sessionId]
        } else null
        val publisherViewContainer = OT.instance.publisherViewContainers[publisherId]
        publisherViewContainer?.removeAllViews()
        OT.instance.publisherViewContainers.remove(publisherId)
        if(session != null && publisher != null) {
            session.unpublish(publisher)
        }
        // Runs even when unpublish was skipped, so capture also stops for a publisher that was
        // never published.
        publisher?.capturer?.stopCapture()
        OT.instance.publishers.remove(publisherId)
        result.success("success")
    }

    /**
     * Returns success at once. The registry removal and status change happen later in
     * onDisconnected, and an unknown id is ignored without reporting.
     */
    fun disconnectSession(sessionId: String, result: MethodChannel.Result) {
        OT.instance.sessions[sessionId]?.disconnect()
        result.success("success")
    }

    fun enableLogs(enabled: Boolean) {
        logsEnabled = enabled
    }

    /**
     * Unknown ids read as 0, the same number onDisconnected writes. For example, a session that
     * was never connected gives 0.
     */
    fun getConnectionStatus(sessionId: String): Int? {
        return if (connectionStatusMap[sessionId] != null) {
            connectionStatusMap[sessionId]
        } else 0
    }

    /**
     * Answers null when the session is not registered. Otherwise it adds sessionId and the current
     * status number to the map built by EventUtils.prepareSessionMap.
     */
    fun getSessionInfo(sessionId: String, result: MethodChannel.Result) {
        val session = OT.instance.sessions[sessionId]
        val sessionMap = if (session != null) {
            val map = EventUtils.prepareSessionMap(session)
            map["sessionId"] = session.sessionId
            map["connectionStatus"] = getConnectionStatus(session.sessionId)
            map
        } else null
        result.success(sessionMap)
    }

    /**
     * Builds a publisher from Flutter properties, sets this object as its listener and stores it
     * under publisherId; publishing happens separately in publish. Missing or wrongly typed values
     * fall back to defaults through as? and the elvis operator.
     */
    fun initPublisher(
        publisherId: String,
        properties: Map<String, Any?>,
        result: MethodChannel.Result,
        activity: Activity) {
            val name = properties["name"] as? String
            val videoTrack = properties["videoTrack"] as? Boolean ?: true
            val audioTrack = properties["audioTrack"] as? Boolean ?: true
            val cameraPosition = properties["cameraPosition"] as? String
            val audioFallbackEnabled = properties["audioFallbackEnabled"] as? Boolean ?: true
            // Defaults to 40000 when absent or not an Int.
            val audioBitrate = properties["audioBitrate"] as? Int ?: 40000
            // Builds the constant name for CameraCaptureFrameRate: frameRate 15 gives FPS_15, and
            // a missing frameRate gives FPS_30. A number with no matching constant makes valueOf
            // throw IllegalArgumentException.
            val videoTrackRate = "FPS_${properties["frameRate"] as? Int ?: 30}"
            val resolution = properties["resolution"] as? String
            val publishAudio = properties["publishAudio"] as? Boolean ?: true
            val publishVideo = properties["publishVideo"] as? Boolean ?: true

            val publisher: Publisher
            // Screen sharing uses OTScreenCapturer over the activity's root view. It skips
            // resolution, frame rate and cameraPosition, which only the camera branch reads.
            if(properties["videoSource"] == "screen") {
                publisher = Publisher.Builder(activity.applicationContext).name(name).audioBitrate(audioBitrate)
                    .videoTrack(videoTrack).audioTrack(audioTrack)
                    .capturer(OTScreenCapturer(activity.window.decorView.rootView)).build()
                publisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen)
            } else {
                // resolution must name a CameraCaptureResolution constant. Null falls back to
                // MEDIUM, and an unknown name throws from valueOf.
                publisher = Publisher.Builder(activity.applicationContext).name(name).audioBitrate(audioBitrate)
                    .videoTrack(videoTrack).audioTrack(audioTrack)
                    .resolution(Publisher.CameraCaptureResolution.valueOf(resolution ?: "MEDIUM"))
                    .frameRate(Publisher.CameraCaptureFrameRate.valueOf(videoTrackRate)).build()
                // The camera branch starts on the SDK default camera. back is reached with one
                // cycleCamera; any other value leaves the camera as it is.
                if (cameraPosition == "back") {
                    publisher.cycleCamera()
                }
            }

            // Registering this object routes the publisher's stream, error and audio-level
            // callbacks through eventSink.
            publisher.setPublisherListener(this)
            publisher.setAudioLevelListener(this)
            publisher.audioFallbackEnabled = audioFallbackEnabled
            publisher.publishVideo = publishVideo
            publisher.publishAudio = publishAudio
            // A later call with the same id replaces the stored entry.
            OT.instance.publishers[publisherId] = publisher
            result.success("success")
    }

    /**
     * Builds and registers a session but does not connect it; connect must be called afterwards
     * with the same sessionId. Missing or wrongly typed option values take the defaults shown.
     */
    fun initSession(
        apiKey: String?,
        sessionId: String,
        sessionOptions: Map<String, Any?>,
        result: MethodChannel.Result,
        activity: Activity) {
        val builder = Session.Builder(activity.applicationContext, apiKey, sessionId)
            .sessionOptions(object : Session.SessionOptions() {
                // Evaluated whenever the SDK queries the option, reading the captured
                // sessionOptions map; both options default to true.
                override fun isCamera2Capable(): Boolean {
                    return sessionOptions["isCamera2Capable"] as? Boolean ?: true
                }

                override fun useTextureViews(): Boolean {
                    return sessionOptions["useTextureViews"] as? Boolean ?: true
                }
            })
            .connectionEventsSuppressed(
                sessionOptions["connectionEventsSuppressed"] as? Boolean
                    ?: false
            )
            .setIpWhitelist(sessionOptions["ipWhitelist"] as? Boolean ?: true)
            .setProxyUrl(sessionOptions["proxyUrl"] as? String)

        // Every session listener is set to this object before the session is stored, so callbacks
        // from a later connect reach eventSink.
        val session = builder.build()
        session.setSessionListener(this)
        session.setSignalListener(this)
        session.setConnectionListener(this)
        session.setReconnectionListener(this)
        session.setArchiveListener(this)
        session.setStreamPropertiesListener(this)
        // connect, publish, sendSignal and the other commands look the session up under this key.
        // A second initSession with the same id replaces the entry.
        OT.instance.sessions[sessionId] = session
        // An empty string is stored when androidOnTop or androidZOrder is missing or not a String.
        OT.instance.androidOnTopMap[sessionId] = sessionOptions["androidOnTop"] as? String ?: ""
        OT.instance.androidZOrderMap[sessionId] = sessionOptions["androidZOrder"] as? String ?: ""
    }

    /**
     * Archive events carry only archiveId, name and sessionId; there is no videoType key.
     */
    override fun onArchiveStarted(session: Session, archiveId: String, name: String?) {
        val event: MutableMap<String, Any?> = mutableMapOf()
        event["archiveId"] = archiveId
        event["name"] = name
        event["sessionId"] = session.sessionId
        eventSink?.success(event)
        printLogs("Archive Started: $archiveId")
    }

    override fun onArchiveStopped(session: Session, archiveId: String) {
        val event: MutableMap<String, Any?> = mutableMapOf()
        event["archiveId"] = archiveId
        // The stop callback gives no name, so an empty string keeps the event shape the same as
        // onArchiveStarted.
        event["name"] = ""
        event["sessionId"] = session.sessionId
        eventSink?.success(event)
        printLogs("Archive Stopped: $archiveId")
    }

    /**
     * The level is sent as a string, and unlike the subscriber overload no stream map is attached.
     */
    override fun onAudioLevelUpdated(publisherKit: PublisherKit, audioLevel: Float) {
        val publisherId = Utils.getPublisherId(publisherKit)
        // Publisher events are only sent when an id is found for this publisher.
        if (publisherId.isNotEmpty()) {
            val event: MutableMap<String, Any?> = mutableMapOf()
            event["videoType"] = "publisher"
            event["audioLevel"] = audioLevel.toString()
            eventSink?.success(event)
        }
    }

    /**
     * Stats events are sent only when a stream id is found for the subscriber. The stream map is
     * added only if that stream is still in subscriberStreams, so an event may carry only
     * videoType and audioStats.
     */
    override fun onAudioStats(subscriberKit: SubscriberKit, subscriberAudioStats: SubscriberKit.SubscriberAudioStats) {
        val event: MutableMap<String, Any?> = mutableMapOf()
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            event["audioStats"] = EventUtils.prepareAudioNetworkStats(subscriberAudioStats)
            eventSink?.success(event)
        }
    }

    /**
     * After Flutter cancels, every callback drops its event until onListen sets a new sink.
     */
    override fun onCancel(args: Any?) {
        eventSink = null
    }

    /**
     * The status is set before the event is sent, so a getSessionInfo call made in response to the
     * event reads 1.
     */
    override fun onConnected(session: Session) {
        setConnectionStatus(session.sessionId, 1)
        val event = EventUtils.prepareSessionMap(session)

        eventSink?.success(event)

        printLogs("onConnected: Connected to session: ${session.sessionId}")
    }

    /**
     * Each remote connection is recorded by id so that sendSignal can target it through a to
     * field.
     */
    override fun onConnectionCreated(session: Session, connection: Connection) {
        OT.instance.connections[connection.connectionId] = connection
        val event = EventUtils.prepareConnectionMap(connection)
        event["sessionId"] = session.sessionId
        eventSink?.success(event)
        printLogs("onConnectionCreated: Connection Created: ${connection.connectionId}")
    }

    /**
     * Once the connection is removed, a signal addressed to it is sent to the whole session
     * instead.
     */
    override fun onConnectionDestroyed(session: Session, connection: Connection) {
        OT.instance.connections.remove(connection.connectionId)
        val event = EventUtils.prepareConnectionMap(connection)
        event["sessionId"] = session.sessionId
        event["videoType"] = "close"
        eventSink?.success(event)
        printLogs("onConnectionDestroyed: Connection Destroyed: ${connection.connectionId}")
    }

    /**
     * Order matters: status 0 is stored, the event is sent, then the session leaves the registry.
     * After that, commands for this id report the session missing until initSession runs again,
     * while the status entry stays at 0.
     */
    override fun onDisconnected(session: Session) {
        setConnectionStatus(session.sessionId, 0)
        val event = EventUtils.prepareSessionMap(session)
        eventSink?.success(event)
        OT.instance.sessions.remove(session.sessionId)
        printLogs("onDisconnected: Disconnected from session: ${session.sessionId}")
    }

    /**
     * The status becomes 6 only for errors that Utils.didConnectionFail accepts. Other errors
     * leave the status unchanged but are still forwarded.
     */
    override fun onError(session: Session, opentokError: OpentokError) {
        if (Utils.didConnectionFail(opentokError)) {
            setConnectionStatus(session.sessionId, 6)
        }
        val event = EventUtils.prepareErrorMap(opentokError)
        eventSink?.success(event)
        printLogs("There was an error: ${opentokError.message}")
    }

    /**
     * Each new listen replaces the previous sink. One sink serves all sessions, publishers and
     * subscribers, so events are told apart by keys such as sessionId and videoType.
     */
    override fun onListen(args: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * Session reconnection only changes the status number and sends no event, so it is visible
     * only through getConnectionStatus or getSessionInfo.
     */
    override fun onReconnected(session: Session) {
        setConnectionStatus(session.sessionId, 1)
        printLogs("Reconnected")
    }

    /**
     * Status 3 stays until onReconnected sets 1, onDisconnected sets 0 or a failed-connection
     * error sets 6.
     */
    override fun onReconnecting(session: Session) {
        setConnectionStatus(session.sessionId, 3)
        printLogs("Reconnecting")
    }

    /**
     * connectionId is left out when the SDK gives no connection, so the key is optional for the
     * receiver.
     */
    override fun onSignalReceived(session: Session, type: String, data: String, connection: Connection?) {
        val event: MutableMap<String, Any?> = mutableMapOf()
        event["type"] = type
        event["data"] = data
        if (connection != null) {
            event["connectionId"] = connection.connectionId
        }
        event["sessionId"] = session.sessionId
        eventSink?.success(event)
        printLogs("onSignalReceived: Data: $data Type: $type")
    }

    /**
     * The publisher's own stream is stored in subscriberStreams even when no publisher id is
     * found. This lets stream-id lookups and removeSubscriber see it.
     */
    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
        val publisherId = Utils.getPublisherId(publisherKit)
        OT.instance.subscriberStreams[stream.streamId] = stream
        if (publisherId.isNotEmpty()) {
            val event = EventUtils.prepareStreamMap(stream, publisherKit.session)
            event["videoType"] = "publisher"
            eventSink?.success(event)
        }
        printLogs("onStreamCreated: Publisher Stream Created. Own stream ${stream.streamId}")
    }

    /**
     * Unlike onStreamCreated, this sends the close event whether or not a publisher id is found.
     * It also drops the stored publisher, so a later publish for that id reports a missing
     * publisher.
     */
    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
        val publisherId = Utils.getPublisherId(publisherKit)
        OT.instance.subscriberStreams.remove(stream.streamId)
        val event = EventUtils.prepareStreamMap(stream, publisherKit.session)
        event["videoType"] = "close"
        eventSink?.success(event)
        OT.instance.publishers.remove(publisherId)
        printLogs("onStreamDestroyed: Publisher Stream Destroyed. Own stream ${stream.streamId}")
    }

    /**
     * Only a close event is sent. This callback removes nothing from subscriberStreams or
     * subscribers; removeSubscriber does that cleanup.
     */
    override fun onStreamDropped(session: Session, stream: Stream) {
        val event = EventUtils.prepareStreamMap(stream, session)
        event["videoType"] = "close"
        eventSink?.success(event)
        printLogs("onStreamDropped: Stream Dropped: ${stream.streamId} in session: ${session.sessionId}")
    }

    /**
     * Changes in audio or video presence are only logged and are not forwarded to Flutter.
     */
    override fun onStreamHasAudioChanged(session: Session, stream: Stream?, hasAudio: Boolean) {
        printLogs("onStreamHasAudioChanged")
    }

    override fun onStreamHasVideoChanged(session: Session, stream: Stream?, hasVideo: Boolean) {
        printLogs("onStreamHasVideoChanged")
    }

    /**
     * Storing the stream here lets subscribeToStream find it by stream id later. The event has no
     * videoType key.
     */
    override fun onStreamReceived(session: Session, stream: Stream) {
        OT.instance.subscriberStreams[stream.streamId] = stream
        val event = EventUtils.prepareStreamMap(stream, session)
        eventSink?.success(event)
        printLogs("onStreamReceived: New Stream Received ${stream.streamId} in session: ${session.sessionId}")
    }

    override fun onStreamVideoDimensionsChanged(
        session: Session,
        stream: Stream,
        width: Int,
        height: Int
    ) {
        // The old size comes from the stored Stream object. If the stream was never stored,
        // oldValue is an empty map, while newValue always has both keys; for example, a change to
        // 640 by 480 gives newValue width 640 and height 480.
        val subscriberStream = OT.instance.subscriberStreams[stream.streamId]
        val oldValue: MutableMap<String, Any?> = mutableMapOf()
        if (subscriberStream != null) {
            oldValue["height"] = subscriberStream.videoHeight
            oldValue["width"] = subscriberStream.videoWidth
        }
        val newValue: MutableMap<String, Any?> = mutableMapOf()
        newValue["height"] = height
        newValue["width"] = width
        val event = EventUtils.prepareStreamPropertyChangedEventData(
        "videoDimensions",
        oldValue,
        newValue,
        stream,
        session
        )
        eventSink?.success(event)
        printLogs("onStreamVideoDimensionsChanged")
    }


    /**
     * The old value is read from the Stream the SDK passes in and the new one from the callback
     * argument, both sent as enum names through toString.
     */
    override fun onStreamVideoTypeChanged(session: Session, stream: Stream, videoType: Stream.StreamVideoType) {
        val event = EventUtils.prepareStreamPropertyChangedEventData(
            "videoType",
            stream.streamVideoType.toString(),
            videoType.toString(),
            stream,
            session
        )
        eventSink?.success(event)
        printLogs("onStreamVideoTypeChanged")
    }

    /**
     * Same shape as the subscriber onConnected and onDisconnected events: the stream map if it is
     * stored, plus videoType subscriber, so keys alone do not tell these apart.
     */
    override fun onVideoDataReceived(subscriberKit: SubscriberKit) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            eventSink?.success(event)
        }
    }

    /**
     * The warning and lifted events carry the same keys and no reason field. The log line is
     * written even when no stream id is found.
     */
    override fun onVideoDisableWarning(subscriberKit: SubscriberKit) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            eventSink?.success(event)
        }
        printLogs("onVideoDisableWarning")
    }

    override fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            eventSink?.success(event)
        }
        printLogs("onVideoDisableWarningLifted")
    }

    /**
     * The SDK's reason string is forwarded unchanged, alongside the stream map.
     */
    override fun onVideoDisabled(subscriberKit: SubscriberKit, reason: String) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {

            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            event["reason"] = reason
            eventSink?.success(event)
        }
        printLogs("onVideoDisabled $reason")
    }

    override fun onVideoEnabled(subscriberKit: SubscriberKit, reason: String) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            event["reason"] = reason
            eventSink?.success(event)
        }
        printLogs("onVideoEnabled $reason")
    }

    /**
     * Works like onAudioStats but sends videoStats from EventUtils.prepareVideoNetworkStats.
     * Neither stats callback logs anything.
     */
    override fun onVideoStats(subscriberKit: SubscriberKit, subscriberVideoStats: SubscriberKit.SubscriberVideoStats) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            event["videoStats"] = EventUtils.prepareVideoNetworkStats(subscriberVideoStats)
            eventSink?.success(event)
        }
    }

    /**
     * logsEnabled is a plain on/off switch set by enableLogs; messages go to the "OT" tag at info
     * level.
     */
    fun printLogs(message: String) {
        if (logsEnabled) {
            Log.i("OT", message)
        }
    }

    /**
     * The session and the publisher must both be registered already. Success only means
     * session.publish was called; the stream arrives later through onStreamCreated.
     */
    fun publish(sessionId: String, publisherId: String, result: MethodChannel.Result) {
        val session = OT.instance.sessions[sessionId]
        if (session != null) {
            val publisher = OT.instance.publishers[publisherId]
            if (publisher != null) {
                session.publish(publisher)
                result.success("success")
            } else {
                result.error(
                    "publish",
                    "Error publishing. Could not find native publisher instance.",
                    ""
                )
            }
        } else {
            result.error("publish", "Error publishing. Could not find native session instance.", "")
        }
    }

    /**
     * An unknown publisher id is ignored and nothing is reported back.
     */
    fun publishAudio(publisherId: String, enabled: Boolean) {
        OT.instance.publishers[publisherId]?.publishAudio = enabled
    }

    /**
     * An unknown publisher id is ignored and nothing is reported back.
     */
    fun publishVideo(publisherId: String, enabled: Boolean) {
        OT.instance.publishers[publisherId]?.publishVideo = enabled
    }

    /**
     * Works by stream id throughout: clear the view, unsubscribe through the subscriber's own
     * session, then drop the subscriber and its stream. Answers success even when nothing was
     * registered.
     */
    fun removeSubscriber(streamId: String, result: MethodChannel.Result) {
        val containerView = OT.instance.subscriberViewContainers[streamId]
        containerView?.removeAllViews()
        OT.instance.subscriberViewContainers.remove(streamId)
        val subscriber = OT.instance.subscribers[streamId]
        subscriber?.session?.unsubscribe(subscriber)
        OT.instance.subscribers.remove(streamId)
        OT.instance.subscriberStreams.remove(streamId)
        result.success("success")
    }

    /**
     * type and data are force-cast, so a signal missing either one, or holding a non-string,
     * throws instead of answering with an error.
     */
    fun sendSignal(sessionId: String, signal: Map<String, Any?>, result: MethodChannel.Result) {
        val session = OT.instance.sessions[sessionId]
        // Without a "to" connection the signal goes to the whole session
        val connectionId = signal["to"] as? String
        val connection = if (connectionId != null) {
            OT.instance.connections[connectionId]
        } else null
        // A to value naming an unknown connection falls through to the second branch, and the
        // signal goes to the whole session.
        if (connection != null && session != null) {
            session.sendSignal(
                signal["type"] as String,
                signal["data"] as String,
                connection
            )
            result.success("success")
        } else if (session != null) {
            session.sendSignal(
                signal["type"] as String,
                signal["data"] as String
            )
            result.success("success")
        } else {
            result.error(
                "sendSignal",
                "There was an error sending the signal. The native session instance could not be found.",
                ""
            )
        }
    }

    fun setConnectionStatus(sessionId: String, connectionStatus: Int) {
        connectionStatusMap[sessionId] = connectionStatus
    }

    /**
     * An unknown stream id is ignored.
     */
    fun setPreferredFrameRate(streamId: String, preferredFrameRate: Float) {
        OT.instance.subscribers[streamId]?.setPreferredFrameRate(preferredFrameRate)
    }

    /**
     * Both width and height must be present to set a size, and each must be an Int or the cast
     * throws. If either key is missing, the preference is reset to NO_PREFERRED_RESOLUTION.
     */
    fun setPreferredResolution(streamId: String, preferredResolution: Map<String, Any?>) {
        val subscriber = OT.instance.subscribers[streamId]
        if (subscriber != null) {
            if (preferredResolution.containsKey("width") && preferredResolution.containsKey("height")) {
                subscriber.preferredResolution = VideoUtils.Size(
                    preferredResolution["width"] as Int,
                    preferredResolution["height"] as Int
                )
            } else {
                subscriber.preferredResolution = SubscriberKit.NO_PREFERRED_RESOLUTION
            }
        }
    }

    fun subscribeToAudio(streamId: String, enabled: Boolean) {
        OT.instance.subscribers[streamId]?.setSubscribeToAudio(enabled)
    }

    /**
     * Looks up the stored stream, builds a subscriber with every subscriber listener set to this
     * object, applies the optional properties and stores it under the stream id. On success it
     * answers with the stream id.
     */
    fun subscribeToStream(
        streamId: String,
        sessionId: String,
        properties: Map<String, Any?>,
        result: MethodChannel.Result,
        activity: Activity) {
        val stream = OT.instance.subscriberStreams[streamId]
        val session = OT.instance.sessions[sessionId]
        val subscriber = Subscriber.Builder(activity.applicationContext, stream).build()
        subscriber.setSubscriberListener(this)
        subscriber.setAudioLevelListener(this)
        subscriber.setAudioStatsListener(this)
        subscriber.setVideoStatsListener(this)
        subscriber.setVideoListener(this)
        subscriber.setStreamListener(this)
        subscriber.setSubscribeToAudio(properties["subscribeToAudio"] as? Boolean ?: true)
        subscriber.setSubscribeToVideo(properties["subscribeToVideo"] as? Boolean ?: true)
        if (properties.containsKey("preferredFrameRate")) {
            // The value must arrive as a Double for the cast to pass; it is then narrowed to
            // Float, so 15.0 becomes 15.0f.
            subscriber.preferredFrameRate = (properties["preferredFrameRate"] as Double).toFloat()
        }
        // Unlike setPreferredResolution, a map missing width or height keeps the builder's default
        // rather than resetting it.
        if (properties.containsKey("preferredResolution")) {
            if ((properties["preferredResolution"] as Map<String, Any?>).containsKey("width") &&
                (properties["preferredResolution"] as Map<String, Any?>).containsKey("height")) {
                subscriber.preferredResolution = VideoUtils.Size(
                    (properties["preferredResolution"] as Map<String, Any?>)["width"] as Int,
                    (properties["preferredResolution"] as Map<String, Any?>)["height"] as Int
                )
            }
        }
        // The subscriber is stored before the session check, so it is registered under streamId
        // even when the error branch runs.
        OT.instance.subscribers[streamId] = subscriber
        if (session != null) {
            session.subscribe(subscriber)
            result.success(streamId)
        } else {
            result.error("subscribeToStream", "Error subscribing. The native session instance could not be found.", "")
        }
    }

    fun subscribeToVideo(streamId: String, enabled: Boolean) {
        OT.instance.subscribers[streamId]?.setSubscribeToVideo(enabled)
    }

    /**
     * Subscriber reconnection sends an event, while the session overload of onReconnected only
     * changes the status.
     */
    override fun onReconnected(subscriberKit: SubscriberKit) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            eventSink?.success(event)
        }
        printLogs("onReconnected: Subscriber reconnected. Stream: ${subscriberKit.stream.streamId}")
    }

    /**
     * Subscriber audio levels include the stream map when it is stored, and send the level as a
     * string.
     */
    override fun onAudioLevelUpdated(subscriber: SubscriberKit, audioLevel: Float) {
        val streamId = Utils.getStreamIdBySubscriber(subscriber)

        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriber.session)
            }
            event["videoType"] = "subscriber"
            event["audioLevel"] = audioLevel.toString()
            eventSink?.success(event)
        }
    }

    /**
     * Subscriber connect sends only the stream map and videoType subscriber; the session status is
     * not touched.
     */
    override fun onConnected(subscriberKit: SubscriberKit) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            eventSink?.success(event)

        }
        printLogs("onConnected: Subscriber connected. Stream: ${subscriberKit.stream.streamId}")
    }

    /**
     * Nothing is removed from the maps here; removeSubscriber does that cleanup.
     */
    override fun onDisconnected(subscriberKit: SubscriberKit) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            event["videoType"] = "subscriber"
            eventSink?.success(event)

        }
        printLogs("onDisconnected: Subscriber disconnected. Stream: ${subscriberKit.stream.streamId}")
    }

    /**
     * The publisher overload adds videoType publisher directly to the error map. The subscriber
     * overload nests the error map under error instead. Both log domain, code and message even
     * when no id is found.
     */
    override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
        val publisherId = Utils.getPublisherId(publisherKit)
        if (publisherId.isNotEmpty()) {
            val event: MutableMap<String, Any?> = EventUtils.prepareErrorMap(opentokError)
            event["videoType"] = "publisher"
            eventSink?.success(event)
        }
        printLogs("onError: " + opentokError.errorDomain.toString() + " : " + opentokError.errorCode.toString() + " - " + opentokError.message)
    }

    override fun onError(subscriberKit: SubscriberKit, opentokError: OpentokError) {
        val streamId = Utils.getStreamIdBySubscriber(subscriberKit)
        if (streamId.isNotEmpty()) {
            val stream = OT.instance.subscriberStreams[streamId]
            val event: MutableMap<String, Any?> = mutableMapOf()
            if (stream != null) {
                event["stream"] = EventUtils.prepareStreamMap(stream, subscriberKit.session)
            }
            // Nesting the error under its own key leaves the top level free for the stream map.
            event["error"] = EventUtils.prepareErrorMap(opentokError)
            event["videoType"] = "subscriber"
            eventSink?.success(event)

        }
        printLogs("onError: " + opentokError.errorDomain.toString() + " : " + opentokError.errorCode.toString() + " - " + opentokError.message)
    }
}
