/*
 * Adapts an ImageProcessingScript to the ImageManipulator interface, turning a camera image into a
 * bitmap through the script.
 */
package ai.velteren.hrv.imagemanipulation;

import ai.velteren.hrv.imagemanipulation.api.ImageManipulator;
import ai.velteren.hrv.scripts.ImageProcessingScript;

import android.graphics.Bitmap;
import android.media.Image;

import androidx.annotation.NonNull;

class RenderScriptImageManipulator implements ImageManipulator {

    private final ImageProcessingScript processingScript;

    RenderScriptImageManipulator(@NonNull ImageProcessingScript processingScript) {
        this.processingScript = processingScript;
    }

    @Override
    public Bitmap manipulate(Image image, int originalWidth, int originalHeight, int rotation) {
        if (image == null) {
            // A null image short-circuits to a null bitmap without calling the script.
            return null;
        }
        // Width, height and rotation are passed to the script unchanged.
        return processingScript.process(image, originalWidth, originalHeight, rotation);
    }
}
