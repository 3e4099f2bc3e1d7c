/*
 * Maps the four orientations to and from the angles 0, 90, 180 and 270, and toAngle undoes
 * fromAngle for each constant. fromAngle returns null for any other angle, such as 45 or -90, so
 * callers must check its result.
 */
package ai.velteren.hrv.camera.api;

import androidx.annotation.NonNull;

public enum CameraOrientation {
    TOP_BOTTOM,
    BOTTOM_TOP,
    LEFT_RIGHT,
    RIGHT_LEFT;

    public static CameraOrientation fromAngle(int angle) {
        switch (angle) {
            case 90:
                return TOP_BOTTOM;
            case 270:
                return BOTTOM_TOP;
            case 180:
                return RIGHT_LEFT;
            case 0:
                return LEFT_RIGHT;
            default:
                return null;
        }
    }

    public static int toAngle(@NonNull CameraOrientation orientation) {
        switch (orientation) {
            case BOTTOM_TOP:
                return 270;
            case TOP_BOTTOM:
                return 90;
            case RIGHT_LEFT:
                return 180;
            case LEFT_RIGHT:
                return 0;
            // Not reached by any of the four constants, each of which has its own case.
            default:
                return 90;
        }
    }
}
