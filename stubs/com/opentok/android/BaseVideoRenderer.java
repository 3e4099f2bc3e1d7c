// Stand-in for the OpenTok Android SDK (not served): shows the frames of a publisher or a
// subscriber in a plain Android view.
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    final ImageView view;

    BaseVideoRenderer(Context context) {
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** STYLE_VIDEO_SCALE: STYLE_VIDEO_FILL crops the video to fill the view, any other value fits it inside. */
    void setStyle(String key, String value) {
        if (STYLE_VIDEO_SCALE.equals(key)) {
            view.setScaleType(STYLE_VIDEO_FILL.equals(value) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }
    }

    void onFrame(Bitmap frame) {
        view.setImageBitmap(frame);
    }
}
