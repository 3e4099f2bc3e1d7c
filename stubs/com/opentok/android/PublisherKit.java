// Stand-in for the OpenTok Android SDK (not served): a publisher of audio and video; its frames
// come from its capturer and go to its own view and to the subscribers of its stream.
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Frames pass within this process as bitmaps: the capturer, linked back in the constructor, calls
 * onFrame, which shows each frame in this publisher's own view and hands it straight to every
 * subscriber of its stream, unencoded and never sent over a network as the OpenTok SDK sends
 * video.
 */
public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(PublisherKit publisher, float audioLevel);
    }

    public enum PublisherKitVideoType { PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen }

    final BaseVideoRenderer renderer;
    final BaseVideoCapturer capturer;
    PublisherListener listener;
    String name;
    Session session;
    Stream stream;
    PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private boolean audioFallbackEnabled = true;

    PublisherKit(Context context, BaseVideoCapturer capturer) {
        renderer = new BaseVideoRenderer(context);
        this.capturer = capturer;
        if (capturer != null) {
            capturer.publisher = this;
        }
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    /** The level is not measured here: no audio is captured. */
    public void setAudioLevelListener(AudioLevelListener listener) {
    }

    public void setPublisherVideoType(PublisherKitVideoType videoType) {
        this.videoType = videoType;
    }

    public boolean getAudioFallbackEnabled() {
        return audioFallbackEnabled;
    }

    public void setAudioFallbackEnabled(boolean audioFallbackEnabled) {
        this.audioFallbackEnabled = audioFallbackEnabled;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
        if (stream != null && stream.hasAudio != publishAudio) {
            stream.hasAudio = publishAudio;
            session.streamChanged(stream, false, publishAudio);
        }
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
        if (stream != null && stream.hasVideo != publishVideo) {
            stream.hasVideo = publishVideo;
            session.streamChanged(stream, true, publishVideo);
        }
    }

    /** The session this publisher publishes to; null while it publishes to none. */
    public Session getSession() {
        return session;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public View getView() {
        return renderer.view;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    void onFrame(Bitmap frame) {
        renderer.onFrame(frame);
        if (stream != null) {
            stream.videoWidth = frame.getWidth();
            stream.videoHeight = frame.getHeight();
            if (publishVideo) {
                for (SubscriberKit subscriber : stream.subscribers) {
                    subscriber.onFrame(frame);
                }
            }
        }
    }
}
