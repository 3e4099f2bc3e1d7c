/*
 * Holds one camera frame as a Bitmap, together with its rotation info and the captured data that
 * supplies its metadata and timestamp. All three references are fixed at construction.
 */
package ai.velteren.hrv.processor;

import ai.velteren.hrv.camera.CapturedImageData;
import ai.velteren.hrv.camera.CapturedImageMetadata;
import ai.velteren.hrv.imagemanipulation.ImageRotationInfo;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public class BitmapImageData {

    private final Bitmap image;

    private final ImageRotationInfo rotation;

    private final CapturedImageData capturedImageData;

    public BitmapImageData(Bitmap image, CapturedImageData capturedImageData, ImageRotationInfo rotation) {
        this.image = image;
        this.capturedImageData = capturedImageData;
        this.rotation = rotation;
    }

    public Bitmap getImage() {
        return image;
    }

    @Nullable
    public CapturedImageMetadata getImageMetadata() {
        // Metadata is null when no captured data was given. getTimestamp, by contrast,
        // dereferences capturedImageData without a check, so it needs a non-null one.
        return capturedImageData != null ? capturedImageData.getCameraMetadata() : null;
    }

    public ImageRotationInfo getRotation() {
        return rotation;
    }

    public double getTimestamp() {
        return capturedImageData.getTimestamp();
    }
}
