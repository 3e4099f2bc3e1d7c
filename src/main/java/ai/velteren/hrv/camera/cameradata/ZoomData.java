/*
 * Holds a frame's zoom factor, stored under the ZOOM key; may be null.
 */
package ai.velteren.hrv.camera.cameradata;

public class ZoomData extends CameraParameter {

    private final Double zoomFactor;

    public ZoomData(Double zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public Double getZoomFactor() {
        return zoomFactor;
    }
}
