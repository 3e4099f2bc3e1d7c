/*
 * Holds sensor sensitivity as an ISO value, stored under the ISO key; may be null.
 */
package ai.velteren.hrv.camera.cameradata;

public class IsoData extends CameraParameter {

    private final Integer iso;

    public IsoData(Integer iso) {
        this.iso = iso;
    }

    public Integer getIso() {
        return iso;
    }
}
