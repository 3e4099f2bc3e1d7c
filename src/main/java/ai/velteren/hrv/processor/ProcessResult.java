/*
 * Holds the driver's output for one frame: ROI ints, angle floats and mean RGB ints. Any of these
 * may be null, as the idle path builds one with all three null.
 */
package ai.velteren.hrv.processor;

public class ProcessResult {

    private final int[] roi;
    private final float[] angles;
    private final int[] meanRgb;

    public ProcessResult(int[] roi, float[] angles, int[] meanRgb) {
        this.roi = roi;
        this.angles = angles;
        this.meanRgb = meanRgb;
    }

    public float[] getAngles() {
        return angles;
    }

    public int[] getMeanRgb() {
        return meanRgb;
    }

    public int[] getRoi() {
        return roi;
    }
}
