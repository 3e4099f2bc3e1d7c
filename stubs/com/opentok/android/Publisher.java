// Stand-in for the OpenTok Android SDK (not served): a publisher with a camera. No camera device
// is here: a camera publisher sends no frames; one built with a capturer sends that capturer's.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, capturer);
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
