package ai.velteren.hrv.api.v4.listeners;

import ai.velteren.hrv.api.v4.imagedata.ImageData;

/**
 * The ImageListener
 */
public interface ImageListener {
    /**
     * onImage will be called with information about the current measurement image
     *
     * @param imageData the image data
     */
    void onImage(ImageData imageData);
}
