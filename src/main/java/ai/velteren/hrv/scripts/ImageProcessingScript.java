package ai.velteren.hrv.scripts;

import android.graphics.Bitmap;
import android.media.Image;

/**
 * Convert camera's Image to Bitmap
 */
public interface ImageProcessingScript {
    /**
     * Returns null for a null image or a skipped frame. The implementations shown return one
     * reused Bitmap.
     */
    Bitmap process(Image yuvImage, int width, int height, int rotationDegrees);
}
