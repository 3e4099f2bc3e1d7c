/*
 * Lists the device orientations and turns a rotation angle into one of them.
 */
package ai.velteren.hrv.imagemanipulation;

/**
 * Orientation of the device, in the order the Flutter plugin indexes them.
 */
public enum DeviceOrientation {
    PORTRAIT,
    PORTRAIT_UPSIDE_DOWN,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT;

    /**
     * 0 is portrait, 90 landscape left, 180 upside down and 270 landscape right; other angles give
     * null.
     */
    public static DeviceOrientation fromAngle(int angle) {
        // Only these four exact angles match, so 45, -90 or 360 give null; 90 maps to the third
        // constant, because declaration order differs from angle order.
        switch (angle) {
            case 0:
                return PORTRAIT;
            case 90:
                return LANDSCAPE_LEFT;
            case 180:
                return PORTRAIT_UPSIDE_DOWN;
            case 270:
                return LANDSCAPE_RIGHT;
            default:
                return null;
        }
    }
}
