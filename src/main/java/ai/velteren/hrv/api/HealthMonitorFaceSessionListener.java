package ai.velteren.hrv.api;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.Nullable;

/**
 * Deprecated. The region of interest passed with each image may be null, so check it before
 * drawing.
 */
@Deprecated
public interface HealthMonitorFaceSessionListener extends HealthMonitorSessionListener {
    /**
     * This method is triggered each time an image is ready to be consumed
     *
     * @param img           The image to display
     * @param roi           Region Of Interest - A 4-tuple of x, y, w, h, using a normalized frame.
     */
    @Deprecated
    void onNewImage(Bitmap img, @Nullable RectF roi);
}
