// Stand-in for the OpenTok Android SDK (not served): a publisher with a camera. No camera device
// is here: a camera publisher sends no frames; one built with a capturer sends that capturer's.
// Resolution, frame rate, audio bitrate and tracks are taken and not used: nothing is encoded here.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public enum CameraCaptureResolution { LOW, MEDIUM, HIGH, HIGH_1080P }

    public enum CameraCaptureFrameRate { FPS_30, FPS_15, FPS_7, FPS_1 }

    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;
        private String name;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder audioBitrate(int audioBitrate) {
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            return this;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            return this;
        }

        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            return this;
        }

        public Publisher build() {
            Publisher publisher = new Publisher(context, capturer);
            publisher.name = name;
            return publisher;
        }
    }

    private boolean frontCamera = true;

    Publisher(Context context, BaseVideoCapturer capturer) {
        super(context, capturer);
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /** Switches between the front and the back camera. */
    public void cycleCamera() {
        frontCamera = !frontCamera;
    }
}
