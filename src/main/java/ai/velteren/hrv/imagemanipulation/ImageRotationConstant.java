/*
 * Reports a fixed rotation in place of base plus tilt, and leaves bitmaps unrotated. The
 * accelerometer tilt inherited from the superclass is still used to pick the orientation and
 * decide validity.
 */
package ai.velteren.hrv.imagemanipulation;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.List;

public class ImageRotationConstant extends DeviceRotationAccelerometer {

    private final int constantRotation;

    public ImageRotationConstant(@NonNull Context context, int baseRotation, int constantRotation, @NonNull List<DeviceOrientation> orientations) {
        // The superclass constructor registers the accelerometer listener, so release() is still
        // needed.
        super(context, baseRotation, orientations);
        this.constantRotation = constantRotation;
    }

    @Override
    public ImageRotationInfo getRotationInfo() {
        DeviceOrientation deviceOrientation = DeviceOrientation.fromAngle(deviceRotation);
        // baseRotation plays no part here; only the orientation and validity follow the tilt.
        return new ImageRotationInfo(constantRotation, deviceOrientation, orientations.contains(deviceOrientation));
    }

    @Override
    public Bitmap undoRotation(Bitmap bitmap) {
        return bitmap;
    }
}
