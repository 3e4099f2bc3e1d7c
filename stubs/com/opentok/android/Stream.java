// Stand-in for the OpenTok Android SDK (not served): a published stream, as every session of its
// id sees it.
package com.opentok.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Stream {
    public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

    private static final AtomicInteger COUNT = new AtomicInteger();

    /** Numbered in the order the server makes them: stream-1, stream-2, ... */
    private final String streamId = "stream-" + COUNT.incrementAndGet();
    private final Date creationTime = new Date();
    final Session session;
    final PublisherKit publisher;
    private final Connection connection;
    final List<SubscriberKit> subscribers = new ArrayList<>();
    boolean hasAudio;
    boolean hasVideo;
    int videoWidth;
    int videoHeight;

    Stream(Session session, PublisherKit publisher) {
        this.session = session;
        this.publisher = publisher;
        connection = session.getConnection();
        hasAudio = publisher.getPublishAudio();
        hasVideo = publisher.getPublishVideo();
    }

    public String getStreamId() {
        return streamId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The name its publisher was built with; null for none. */
    public String getName() {
        return publisher.name;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    /** The size of the last frame published, 0 before the first. */
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public StreamVideoType getStreamVideoType() {
        return publisher.videoType == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen
                ? StreamVideoType.StreamVideoTypeScreen : StreamVideoType.StreamVideoTypeCamera;
    }
}
