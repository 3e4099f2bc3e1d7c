/*
 * Wraps SDK image data with a flag that makes VelterenCameraView mirror the frame and permit the
 * face outline.
 */
package ai.velteren.flutter_sdk.camera;

import ai.velteren.hrv.api.v4.imagedata.ImageData;

public class VelterenImageData extends ImageData {
    private final boolean mIsFace;

    public VelterenImageData(ImageData imageData, boolean isFace) {
        super(imageData.getImage(), imageData.getRoiData());
        mIsFace = isFace;
    }

    public boolean isFace() {
        return mIsFace;
    }
}
