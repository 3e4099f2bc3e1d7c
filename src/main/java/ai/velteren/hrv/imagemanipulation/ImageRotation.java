/*
 * Converts between four quarter-turn rotation values and their angles in degrees.
 */
package ai.velteren.hrv.imagemanipulation;

public enum ImageRotation {
    ROTATION_0,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;

    public int toAngle() {
        switch (this) {
            case ROTATION_0:
                return 0;
            case ROTATION_90:
                return 90;
            case ROTATION_180:
                return 180;
            // Only ROTATION_270 reaches this default.
            default:
                return 270;
        }
    }

    /**
     * Wraps with % 360, so 450 gives ROTATION_90. Null, non-multiples of 90 and negative angles
     * such as -90 (whose remainder stays -90) all give null.
     */
    public static ImageRotation fromAngle(Integer angle) {
        if (angle == null)
            return null;
        switch (angle % 360) {
            case 0:
                return ROTATION_0;
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return null;
        }
    }
}
