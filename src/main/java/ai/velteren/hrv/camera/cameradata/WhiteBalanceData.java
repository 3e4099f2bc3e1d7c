/*
 * Holds the auto white balance mode, the color correction mode and the four channel gains rounded
 * to whole numbers with Math.round, so gains of 1.4 and 1.6 become 1 and 2. Without a gain vector
 * the four channels stay 0, which any gain below 0.5 also rounds to.
 */
package ai.velteren.hrv.camera.cameradata;

import android.hardware.camera2.params.RggbChannelVector;

public class WhiteBalanceData extends CameraParameter {

    private final Integer autoWhiteBalanceMode;
    private final Integer correctionMode;
    /**
     * Not final because they are set only when a vector is given.
     */
    private int red;
    private int greenEven;
    private int greenOdd;
    private int blue;

    public WhiteBalanceData(Integer autoWhiteBalanceMode, Integer correctionMode, RggbChannelVector whiteBalance) {
        this.correctionMode = correctionMode;
        this.autoWhiteBalanceMode = autoWhiteBalanceMode;
        if (whiteBalance != null) {
            red = Math.round(whiteBalance.getRed());
            greenEven = Math.round(whiteBalance.getGreenEven());
            greenOdd = Math.round(whiteBalance.getGreenOdd());
            blue = Math.round(whiteBalance.getBlue());
        }
    }

    public Integer getAutoWhiteBalanceMode() {
        return autoWhiteBalanceMode;
    }

    public int getBlue() {
        return blue;
    }

    public Integer getCorrectionMode() {
        return correctionMode;
    }

    public int getGreenEven() {
        return greenEven;
    }

    public int getGreenOdd() {
        return greenOdd;
    }

    public int getRed() {
        return red;
    }
}
