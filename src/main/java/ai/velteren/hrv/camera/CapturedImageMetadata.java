/*
 * Holds one frame's camera capture results, ambient light reading and zoom factor as nullable
 * values, set once by the package-private constructor and read back through getters. toString
 * turns the frame into one row of 18 columns in the same order as the titles header, using helper
 * methods for the four values that are platform objects or arrays. A null value becomes an empty
 * column, except the timestamp. The three mode fields and zoomFactor are left out of that row and
 * reach other code only through their getters, which ImageDataWithParameters uses to build its
 * parameters.
 */
package ai.velteren.hrv.camera;

import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Pair;

import androidx.annotation.Nullable;

public class CapturedImageMetadata {

    /**
     * Header row for the output of toString: the same 18 column names in the same order, each
     * ending in a semicolon and tab except the last, which ends in a semicolon and newline, while
     * toString ends with its last value and no separator. A column added to toString needs its
     * name added here at the same place.
     */
    public static String titles = "SENSOR_TIMESTAMP;\t" +
            "CONTROL_AE_STATE;\t" +
            "CONTROL_AF_STATE;\t" +
            "CONTROL_AWB_STATE;\t" +
            "COLOR_CORRECTION_MODE;\t" +
            "COLOR_CORRECTION_GAINS;\t" +
            "COLOR_CORRECTION_TRANSFORM;\t" +
            "SENSOR_FRAME_DURATION;\t" +
            "SENSOR_EXPOSURE_TIME;\t" +
            "SENSOR_SENSITIVITY;\t" +
            "CONTROL_AE_EXPOSURE_COMPENSATION;\t" +
            "LENS_FOCUS_DISTANCE;\t" +
            "LENS_FOCAL_LENGTH;\t" +
            "LENS_APERTURE;\t" +
            "LENS_FOCUS_RANGE;\t" +
            "SENSOR_DYNAMIC_BLACK_LEVEL;\t" +
            "SENSOR_DYNAMIC_WHITE_LEVEL;\t" +
            "LUMINANCE;\n";

    /**
     * Platform objects and an array with no direct text form in the row; each has a helper below
     * that prints it, or an empty column when it is null.
     */
    @Nullable
    private final RggbChannelVector whiteBalance;
    @Nullable
    private final ColorSpaceTransform colorSpaceTransform;
    @Nullable
    private final Pair<Float, Float> lensFocusRange;
    @Nullable
    private final float[] sensorDynamicBlackLevel;

    /**
     * Boxed so that a value the capture result did not contain can be held as null rather than as
     * a default number.
     */
    @Nullable
    private final Long timestamp;
    @Nullable
    private final Integer autoExposureState;
    /**
     * Like focusMode and autoWhiteBalanceMode, a mode value kept only for its getter; it has no
     * column in toString.
     */
    @Nullable
    private final Integer autoExposureMode;
    @Nullable
    private final Integer autoFocusState;
    @Nullable
    private final Integer focusMode;
    @Nullable
    private final Integer autoWhiteBalanceState;
    @Nullable
    private final Integer autoWhiteBalanceMode;
    @Nullable
    private final Integer colorCorrectionMode;
    @Nullable
    private final Long sensorFrameDuration;
    @Nullable
    private final Long sensorExposureTime;
    @Nullable
    private final Integer sensorSensitivity;
    @Nullable
    private final Integer controlAutoExposureCompensation;
    @Nullable
    private final Float lensFocusDistance;
    @Nullable
    private final Float lensFocalLength;
    @Nullable
    private final Float lensAperture;
    @Nullable
    private final Integer sensorDynamicWhiteLevel;
    @Nullable
    private final Float luminance;
    /**
     * Not part of the toString row; read through getZoomFactor.
     */
    @Nullable
    private final Double zoomFactor;

    /**
     * Stores each argument as given, with no checks, so any of them may be null; the black level
     * array is kept by reference, not copied.
     */
    CapturedImageMetadata(@Nullable RggbChannelVector whiteBalance,
                          @Nullable ColorSpaceTransform colorSpaceTransform,
                          @Nullable Pair<Float, Float> lensFocusRange,
                          @Nullable float[] sensorDynamicBlackLevel,
                          @Nullable Long timestamp,
                          @Nullable Integer autoExposureState,
                          @Nullable Integer autoExposureMode,
                          @Nullable Integer autoFocusState,
                          @Nullable Integer focusMode,
                          @Nullable Integer autoWhiteBalanceState,
                          @Nullable Integer autoWhiteBalanceMode,
                          @Nullable Integer colorCorrectionMode,
                          @Nullable Long sensorFrameDuration,
                          @Nullable Long sensorExposureTime,
                          @Nullable Integer sensorSensitivity,
                          @Nullable Integer controlAutoExposureCompensation,
                          @Nullable Float lensFocusDistance,
                          @Nullable Float lensFocalLength,
                          @Nullable Float lensAperture,
                          @Nullable Integer sensorDynamicWhiteLevel,
                          @Nullable Float luminance,
                          @Nullable Double zoomFactor) {
        this.whiteBalance = whiteBalance;
        this.colorSpaceTransform = colorSpaceTransform;
        this.lensFocusRange = lensFocusRange;
        this.sensorDynamicBlackLevel = sensorDynamicBlackLevel;
        this.timestamp = timestamp;
        this.autoExposureState = autoExposureState;
        this.autoExposureMode = autoExposureMode;
        this.autoFocusState = autoFocusState;
        this.focusMode = focusMode;
        this.autoWhiteBalanceState = autoWhiteBalanceState;
        this.autoWhiteBalanceMode = autoWhiteBalanceMode;
        this.colorCorrectionMode = colorCorrectionMode;
        this.sensorFrameDuration = sensorFrameDuration;
        this.sensorExposureTime = sensorExposureTime;
        this.sensorSensitivity = sensorSensitivity;
        this.controlAutoExposureCompensation = controlAutoExposureCompensation;
        this.lensFocusDistance = lensFocusDistance;
        this.lensFocalLength = lensFocalLength;
        this.lensAperture = lensAperture;
        this.sensorDynamicWhiteLevel = sensorDynamicWhiteLevel;
        this.luminance = luminance;
        this.zoomFactor = zoomFactor;
    }

    /**
     * Returns an empty string for a null transform, else the transform's own text with its first
     * 19 characters cut off.
     */
    private String getColorSpaceTransformString() {
        if (colorSpaceTransform == null) {
            return "";
        } else {
            String colorSpaceTransformStr = colorSpaceTransform.toString();
            return colorSpaceTransformStr.substring(19);
        }
    }

    /**
     * Writes each value but the last followed by a comma, then the last and a closing bracket, so
     * the values 64, 64, 64, 64 give [64.0,64.0,64.0,64.0].
     */
    private String getSensorDynamicBlackLevelString() {
        if (sensorDynamicBlackLevel == null) {
            return "";
        } else {
            StringBuilder sensorDynamicBlackLevelStr = new StringBuilder("[");
            for (int i = 0; i < sensorDynamicBlackLevel.length - 1; i++) {
                sensorDynamicBlackLevelStr.append(sensorDynamicBlackLevel[i]).append(",");
            }
            sensorDynamicBlackLevelStr.append(sensorDynamicBlackLevel[sensorDynamicBlackLevel.length - 1]).append("]");
            return sensorDynamicBlackLevelStr.toString();
        }
    }

    /**
     * Returns an empty string for a null range, else the pair's own text with its first four
     * characters cut off.
     */
    private String getLensFocusRangeString() {
        if (lensFocusRange == null) {
            return "";
        } else {
            String lensFocusRangeStr = lensFocusRange.toString();
            return lensFocusRangeStr.substring(4);
        }
    }

    /**
     * Prints the four channel gains in red, even green, odd green, blue order, for example
     * [2.0,1.0,1.0,1.6]; a null vector gives an empty string.
     */
    private String getWhiteBalanceString() {
        if (whiteBalance == null) {
            return "";
        } else {
            return "[" + whiteBalance.getRed() + "," +
                    whiteBalance.getGreenEven() + "," +
                    whiteBalance.getGreenOdd()  + "," +
                    whiteBalance.getBlue() + "]";
        }
    }

    /**
     * Each getter returns the stored value unchanged, null included.
     */
    public Integer getAutoExposureMode() {
        return autoExposureMode;
    }

    public Integer getAutoExposureState() {
        return autoExposureState;
    }

    public Integer getAutoFocusState() {
        return autoFocusState;
    }

    public Integer getAutoWhiteBalanceMode() {
        return autoWhiteBalanceMode;
    }

    public Integer getAutoWhiteBalanceState() {
        return autoWhiteBalanceState;
    }

    public Integer getColorCorrectionMode() {
        return colorCorrectionMode;
    }

    public ColorSpaceTransform getColorSpaceTransform() {
        return colorSpaceTransform;
    }

    public Integer getControlAutoExposureCompensation() {
        return controlAutoExposureCompensation;
    }

    public Integer getFocusMode() {
        return focusMode;
    }

    public Float getLensAperture() {
        return lensAperture;
    }

    public Float getLensFocalLength() {
        return lensFocalLength;
    }

    public Float getLensFocusDistance() {
        return lensFocusDistance;
    }

    public Pair<Float, Float> getLensFocusRange() {
        return lensFocusRange;
    }

    public Float getLuminance() {
        return luminance;
    }

    /**
     * Returns the stored array itself, so changes made through it also show in toString.
     */
    public float[] getSensorDynamicBlackLevel() {
        return sensorDynamicBlackLevel;
    }

    public Integer getSensorDynamicWhiteLevel() {
        return sensorDynamicWhiteLevel;
    }

    public Long getSensorExposureTime() {
        return sensorExposureTime;
    }

    public Long getSensorFrameDuration() {
        return sensorFrameDuration;
    }

    public Integer getSensorSensitivity() {
        return sensorSensitivity;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public RggbChannelVector getWhiteBalance() {
        return whiteBalance;
    }

    public Double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Appends the same 18 columns as titles, in the same order, with a semicolon and tab between
     * them and none after the last.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // timestamp is appended with no null check, so a missing timestamp prints as the text null
        // while every other missing value prints as an empty column.
        sb.append(timestamp)
                .append(";\t")
                .append(autoExposureState == null ? "" : autoExposureState)
                .append(";\t")
                .append(autoFocusState == null ? "" : autoFocusState)
                .append(";\t")
                .append(autoWhiteBalanceState == null ? "" : autoWhiteBalanceState)
                .append(";\t")
                .append(colorCorrectionMode == null ? "" : colorCorrectionMode)
                .append(";\t")
                .append(getWhiteBalanceString())
                .append(";\t")
                .append(getColorSpaceTransformString())
                .append(";\t")
                .append(sensorFrameDuration == null ? "" : sensorFrameDuration)
                .append(";\t")
                .append(sensorExposureTime == null ? "" : sensorExposureTime)
                .append(";\t")
                .append(sensorSensitivity == null ? "" : sensorSensitivity)
                .append(";\t")
                .append(controlAutoExposureCompensation == null ? "" : controlAutoExposureCompensation)
                .append(";\t")
                .append(lensFocusDistance == null ? "" : lensFocusDistance)
                .append(";\t")
                .append(lensFocalLength == null ? "" : lensFocalLength)
                .append(";\t")
                .append(lensAperture == null ? "" : lensAperture)
                .append(";\t")
                .append(getLensFocusRangeString())
                .append(";\t")
                .append(getSensorDynamicBlackLevelString())
                .append(";\t")
                .append(sensorDynamicWhiteLevel == null ? "" : sensorDynamicWhiteLevel)
                .append(";\t")
                .append(luminance == null ? "" : luminance);
        return sb.toString();
    }
}
