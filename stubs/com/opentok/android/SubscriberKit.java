// Stand-in for the OpenTok Android SDK (not served): a subscriber to a stream of its session's
// id; it shows the frames of the stream's publisher in its view.
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface StreamListener {
        void onReconnected(SubscriberKit subscriber);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public static class SubscriberAudioStats {
        public long audioPacketsLost;
        public long audioBytesReceived;
        public long audioPacketsReceived;
    }

    public static class SubscriberVideoStats {
        public long videoPacketsLost;
        public long videoBytesReceived;
        public long videoPacketsReceived;
    }

    public static final VideoUtils.Size NO_PREFERRED_RESOLUTION = new VideoUtils.Size(0, 0);

    final BaseVideoRenderer renderer;
    final Stream stream;
    Session session;
    SubscriberListener listener;
    private VideoListener videoListener;
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;
    private boolean videoDataReceived;
    private float preferredFrameRate;
    private VideoUtils.Size preferredResolution = NO_PREFERRED_RESOLUTION;

    SubscriberKit(Context context, Stream stream) {
        renderer = new BaseVideoRenderer(context);
        this.stream = stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** Reconnection, levels and network statistics are not measured in this process. */
    public void setStreamListener(StreamListener listener) {
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
    }

    public Session getSession() {
        return session;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return renderer.view;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    /** While subscribed, a change is told to the video listener with the reason "subscribeToVideo". */
    public void setSubscribeToVideo(boolean subscribeToVideo) {
        if (this.subscribeToVideo != subscribeToVideo && stream != null && stream.subscribers.contains(this)) {
            Session.post(() -> videoChanged(subscribeToVideo, "subscribeToVideo"));
        }
        this.subscribeToVideo = subscribeToVideo;
    }

    public float getPreferredFrameRate() {
        return preferredFrameRate;
    }

    /**
     * The rate and resolution are only stored here, while the OpenTok SDK passes them on to the
     * media server of a routed session.
     */
    public void setPreferredFrameRate(float preferredFrameRate) {
        this.preferredFrameRate = preferredFrameRate;
    }

    public VideoUtils.Size getPreferredResolution() {
        return preferredResolution;
    }

    public void setPreferredResolution(VideoUtils.Size preferredResolution) {
        this.preferredResolution = preferredResolution;
    }

    void videoChanged(boolean enabled, String reason) {
        if (videoListener == null) {
            return;
        }
        if (enabled) {
            videoListener.onVideoEnabled(this, reason);
        } else {
            videoListener.onVideoDisabled(this, reason);
        }
    }

    void onFrame(Bitmap frame) {
        if (subscribeToVideo) {
            renderer.onFrame(frame);
            // The listener hears of the first frame only.
            if (videoListener != null && !videoDataReceived) {
                videoDataReceived = true;
                videoListener.onVideoDataReceived(this);
            }
        }
    }
}
