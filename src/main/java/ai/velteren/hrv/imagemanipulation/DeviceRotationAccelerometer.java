/*
 * Turns accelerometer readings into a quarter-turn device tilt and combines it with a fixed base
 * rotation, both to report how a frame is rotated and to rotate a bitmap by the tilt alone. The
 * sensor callback writes deviceRotation, and getRotationInfo and undoRotation read whatever value
 * it last set. Registration happens as soon as the object is built. Updates keep arriving until
 * release() is called.
 */
package ai.velteren.hrv.imagemanipulation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Combines a fixed base rotation with the device tilt read from the accelerometer. The listener is
 * registered in the constructor and unregistered by release().
 */
public class DeviceRotationAccelerometer implements DeviceRotationHelper {

    private final SensorEventListener sensorListener;
    private final SensorManager sensorManager;

    protected final int baseRotation;
    protected final List<DeviceOrientation> orientations;
    /**
     * Starts at 0, so reports made before the first decisive sensor event treat the device as
     * upright.
     */
    protected int deviceRotation = 0;

    public DeviceRotationAccelerometer(@NonNull Context context, int baseRotation, @NonNull List<DeviceOrientation> orientations) {
        this.baseRotation = baseRotation;
        this.orientations = orientations;
        sensorListener = new Listener();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public ImageRotationInfo getRotationInfo() {
        DeviceOrientation deviceOrientation = DeviceOrientation.fromAngle(deviceRotation);
        // The sum wraps into 0..359, e.g. base 270 plus tilt 180 gives 450 % 360 = 90; valid is
        // true only if the current orientation is in the allowed list.
        return new ImageRotationInfo((baseRotation + deviceRotation) % 360, deviceOrientation, orientations.contains(deviceOrientation));
    }

    @Override
    public Bitmap undoRotation(Bitmap bitmap) {
        // Takes the combined angle, removes the base again and wraps, which leaves just the tilt,
        // e.g. base 270 and tilt 180: 450 % 360 = 90, then 90 - 270 + 360 = 180, then 180 % 360 =
        // 180.
        int rotationInRange = ((baseRotation + deviceRotation) % 360 - baseRotation + 360) % 360;
        if (rotationInRange == 0) {
            // No tilt means the same bitmap object is returned, not a copy.
            return bitmap;
        }
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(rotationInRange);
        // Creates a new filtered bitmap; for 90 or 270 the width and height come out swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
    }

    @Override
    public void release() {
        sensorManager.unregisterListener(sensorListener);
    }

    private class Listener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            int rotation = 0;
            boolean passedThreshold = true;
            // An axis counts as holding gravity when it is beyond 5 in magnitude while the other
            // stays strictly inside plus or minus 5, e.g. x = -9.8 and y = 0.3 gives 90. Flat,
            // diagonal or exactly-5 readings match no branch.
            if (x < 5 && x > -5 && y > 5)
                rotation = 0;
            else if (x < -5 && y < 5 && y > -5)
                rotation = 90;
            else if (x < 5 && x > -5 && y < -5)
                rotation = 180;
            else if (x > 5 && y < 5 && y > -5)
                rotation = 270;
            else
                passedThreshold = false;
            // Unmatched readings keep the previous rotation instead of resetting it to 0.
            if (passedThreshold)
                deviceRotation = rotation;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }
}
