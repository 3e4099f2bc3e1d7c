// Stand-in for the OpenTok Android SDK (not served): a source of video frames for a publisher.
package com.opentok.android;

import android.graphics.Bitmap;

public abstract class BaseVideoCapturer {
    PublisherKit publisher;

    public abstract int startCapture();

    public abstract int stopCapture();

    /** Hands one captured frame to the publisher that this capturer feeds. */
    protected void provideFrame(Bitmap frame) {
        if (publisher != null) {
            publisher.onFrame(frame);
        }
    }
}
