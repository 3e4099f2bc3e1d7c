// Stand-in for the OpenTok Android SDK (not served): a video session. The media server is played
// in this process: sessions of the same id that are connected meet here, see each other's
// connections and streams and exchange signals. Callbacks come on the main looper.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    /** Nothing here drops a connection, so no session reconnects. */
    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    /** No archive is recorded here. */
    public interface ArchiveListener {
        void onArchiveStarted(Session session, String archiveId, String name);

        void onArchiveStopped(Session session, String archiveId);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    /** Device options; there is no camera or texture view to choose here. */
    public abstract static class SessionOptions {
        public boolean isCamera2Capable() {
            return false;
        }

        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final String apiKey;
        private final String sessionId;
        private boolean connectionEventsSuppressed;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        /**
         * The options are dropped here, so every session runs alike; the OpenTok SDK applies them
         * when it builds the session.
         */
        public Builder sessionOptions(SessionOptions options) {
            return this;
        }

        public Builder connectionEventsSuppressed(boolean suppressed) {
            connectionEventsSuppressed = suppressed;
            return this;
        }

        /** The server is in this process: no address list or proxy leads to it. */
        public Builder setIpWhitelist(boolean ipWhitelist) {
            return this;
        }

        public Builder setProxyUrl(String proxyUrl) {
            return this;
        }

        public Session build() {
            return new Session(apiKey, sessionId, connectionEventsSuppressed);
        }
    }

    /** The connected sessions by session id. */
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String apiKey;
    private final String sessionId;
    private final boolean connectionEventsSuppressed;
    private final List<Stream> streams = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private Connection connection;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ConnectionListener connectionListener;
    private StreamPropertiesListener streamPropertiesListener;

    Session(String apiKey, String sessionId, boolean connectionEventsSuppressed) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.connectionEventsSuppressed = connectionEventsSuppressed;
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public String getSessionId() {
        return sessionId;
    }

    /** This client's connection; null while not connected. */
    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * The listener is not kept here, unlike the OpenTok SDK, which calls it when a connection
     * drops and comes back.
     */
    public void setReconnectionListener(ReconnectionListener listener) {
    }

    /**
     * The listener is not kept here, unlike the OpenTok SDK, which calls it when the server starts
     * or stops recording the session.
     */
    public void setArchiveListener(ArchiveListener listener) {
    }

    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
        streamPropertiesListener = listener;
    }

    /** The other connected sessions of this id. */
    private List<Session> peers() {
        List<Session> peers = new ArrayList<>(ROOMS.getOrDefault(sessionId, new ArrayList<>()));
        peers.remove(this);
        return peers;
    }

    private void fail(OpentokError.ErrorCode code, String message) {
        if (sessionListener != null) {
            sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain, code, message));
        }
    }

    /** Joins the session of this id; a blank api key or session id names none, and the connection fails. */
    public void connect(String token) {
        // The token is never read here, so any token connects, while the OpenTok server refuses a
        // token that was not made for this session id and api key.
        post(() -> {
            if (connection != null) {
                return;
            }
            if (apiKey == null || apiKey.isEmpty() || sessionId == null || sessionId.isEmpty()) {
                fail(OpentokError.ErrorCode.ConnectionFailed, "Cannot connect: no session with this api key and id");
                return;
            }
            connection = new Connection();
            ROOMS.computeIfAbsent(sessionId, id -> new ArrayList<>()).add(this);
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
            for (Session peer : peers()) {
                peer.connectionCreated(connection);
                connectionCreated(peer.connection);
                for (Stream stream : peer.streams) {
                    if (sessionListener != null) {
                        sessionListener.onStreamReceived(this, stream);
                    }
                }
            }
        });
    }

    private void connectionCreated(Connection peer) {
        if (connectionListener != null && !connectionEventsSuppressed) {
            connectionListener.onConnectionCreated(this, peer);
        }
    }

    /** Leaves the session: own streams end, subscribers disconnect, the peers see the connection go. */
    public void disconnect() {
        post(() -> {
            if (connection == null) {
                return;
            }
            for (Stream stream : new ArrayList<>(streams)) {
                unpublishNow(stream.publisher);
            }
            for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
                subscribers.remove(subscriber);
                subscriber.stream.subscribers.remove(subscriber);
                if (subscriber.listener != null) {
                    subscriber.listener.onDisconnected(subscriber);
                }
            }
            ROOMS.get(sessionId).remove(this);
            for (Session peer : peers()) {
                if (peer.connectionListener != null && !peer.connectionEventsSuppressed) {
                    peer.connectionListener.onConnectionDestroyed(peer, connection);
                }
            }
            connection = null;
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    /** Creates the publisher's stream, which every peer receives. */
    public void publish(PublisherKit publisher) {
        post(() -> {
            if (connection == null) {
                if (publisher.listener != null) {
                    publisher.listener.onError(publisher, new OpentokError(OpentokError.Domain.PublisherErrorDomain,
                            OpentokError.ErrorCode.NotConnected, "Cannot publish: the session is not connected"));
                }
                return;
            }
            Stream stream = new Stream(this, publisher);
            publisher.session = this;
            publisher.stream = stream;
            streams.add(stream);
            if (publisher.capturer != null) {
                publisher.capturer.startCapture();
            }
            if (publisher.listener != null) {
                publisher.listener.onStreamCreated(publisher, stream);
            }
            for (Session peer : peers()) {
                if (peer.sessionListener != null) {
                    peer.sessionListener.onStreamReceived(peer, stream);
                }
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        post(() -> unpublishNow(publisher));
    }

    private void unpublishNow(PublisherKit publisher) {
        Stream stream = publisher.stream;
        if (stream == null || !streams.remove(stream)) {
            return;
        }
        publisher.stream = null;
        stream.subscribers.clear();
        if (publisher.listener != null) {
            publisher.listener.onStreamDestroyed(publisher, stream);
        }
        publisher.session = null;
        for (Session peer : peers()) {
            if (peer.sessionListener != null) {
                peer.sessionListener.onStreamDropped(peer, stream);
            }
        }
    }

    /** Connects the subscriber to its stream, which must be published in a session of this id. */
    public void subscribe(SubscriberKit subscriber) {
        subscriber.session = this;
        post(() -> {
            Stream stream = subscriber.stream;
            OpentokError.ErrorCode code = connection == null ? OpentokError.ErrorCode.NotConnected
                    : stream == null || !stream.session.streams.contains(stream) || !sessionId.equals(stream.session.sessionId)
                    ? OpentokError.ErrorCode.StreamNotFound : null;
            if (code != null) {
                if (subscriber.listener != null) {
                    subscriber.listener.onError(subscriber, new OpentokError(OpentokError.Domain.SubscriberErrorDomain,
                            code, "Cannot subscribe: " + code));
                }
                return;
            }
            subscribers.add(subscriber);
            stream.subscribers.add(subscriber);
            if (subscriber.listener != null) {
                subscriber.listener.onConnected(subscriber);
            }
        });
    }

    /** Ends the subscription: the stream sends the subscriber no more frames or changes. */
    public void unsubscribe(SubscriberKit subscriber) {
        post(() -> {
            subscribers.remove(subscriber);
            if (subscriber.stream != null) {
                subscriber.stream.subscribers.remove(subscriber);
            }
        });
    }

    /** Sends a signal to every connected session of this id, this one included. */
    public void sendSignal(String type, String data) {
        sendSignal(type, data, null);
    }

    /** Sends a signal to the session of the given connection only. */
    public void sendSignal(String type, String data, Connection to) {
        post(() -> {
            if (connection == null) {
                fail(OpentokError.ErrorCode.NotConnected, "Cannot send a signal: the session is not connected");
                return;
            }
            for (Session session : new ArrayList<>(ROOMS.get(sessionId))) {
                boolean addressed = to == null || to.getConnectionId().equals(session.connection.getConnectionId());
                if (addressed && session.signalListener != null) {
                    session.signalListener.onSignalReceived(session, type, data, connection);
                }
            }
        });
    }

    /** Tells the peers that the stream's audio or video is on or off, and its subscribers when it is the video. */
    void streamChanged(Stream stream, boolean video, boolean value) {
        post(() -> {
            for (Session peer : peers()) {
                if (peer.streamPropertiesListener == null) {
                    continue;
                }
                if (video) {
                    peer.streamPropertiesListener.onStreamHasVideoChanged(peer, stream, value);
                } else {
                    peer.streamPropertiesListener.onStreamHasAudioChanged(peer, stream, value);
                }
            }
            if (video) {
                for (SubscriberKit subscriber : stream.subscribers) {
                    subscriber.videoChanged(value, "publishVideo");
                }
            }
        });
    }
}
