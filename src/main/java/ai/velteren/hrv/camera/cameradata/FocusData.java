/*
 * Holds a focus mode, stored under the FOCUS key; may be null.
 */
package ai.velteren.hrv.camera.cameradata;

public class FocusData extends CameraParameter {
    private final Integer focusMode;

    public FocusData(Integer focusMode) {
        this.focusMode = focusMode;
    }

    public Integer getFocusMode() {
        return focusMode;
    }
}
