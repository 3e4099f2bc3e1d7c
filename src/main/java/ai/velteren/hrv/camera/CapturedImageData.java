package ai.velteren.hrv.camera;

import android.util.Size;

/**
 * Value class for returning captured image information.
 */
public class CapturedImageData {

    /**
     * Seconds since the first frame after construction or the last resetTime.
     */
    private final double timestamp;
    private final int width;
    private final int height;
    private final CapturedImageMetadata metadata;

    /**
     * C'tor.
     * @param timestamp Relative timestamp.
     * @param imageSize Frame size.
     * @param metadata Frame metadata.
     */
    public CapturedImageData(double timestamp, Size imageSize, CapturedImageMetadata metadata) {
        // Only the width and height are kept, not the Size. metadata may be null when no capture
        // result was queued for this frame.
        this.timestamp = timestamp;
        this.width = imageSize.getWidth();
        this.height = imageSize.getHeight();
        this.metadata = metadata;
    }

    /**
     * Returns the image's metadata.
     * @return Image's metadata.
     */
    public CapturedImageMetadata getCameraMetadata() {
        return this.metadata;
    }

    /**
     * Returns the image height.
     * @return Image height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the image relative timestamp.
     * @return Image relative timestamp.
     */
    public double getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the image width.
     * @return Image width.
     */
    public int getWidth() {
        return width;
    }
}
