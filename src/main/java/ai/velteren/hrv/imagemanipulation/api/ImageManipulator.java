/*
 * Turns a camera Image of a given original size, plus a rotation, into a Bitmap.
 */
package ai.velteren.hrv.imagemanipulation.api;

import android.graphics.Bitmap;
import android.media.Image;

public interface ImageManipulator {

    Bitmap manipulate(Image image, int originalWidth, int originalHeight, int rotation);

}
