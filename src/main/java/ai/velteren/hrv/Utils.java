/*
 * Static helpers that copy a folder tree from the app's assets into its files directory, convert
 * between Integer and Double while keeping null, map a camera orientation to an angle, and move a
 * region-of-interest rectangle to match a device orientation. The copy runs through
 * copyFromAssetManager, which calls ensureDirectory and copyAssetFile and normalizes path strings
 * with the two slash helpers; any IOException surfaces as HealthMonitorException. No method keeps
 * state between calls.
 */
package ai.velteren.hrv;

import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.camera.api.CameraOrientation;
import ai.velteren.hrv.imagemanipulation.DeviceOrientation;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * Reads charAt(0), so an empty string throws StringIndexOutOfBoundsException; "a" becomes
     * "/a", and "/a" is returned unchanged.
     */
    private static String withLeadingSlash(String input) {
        if (input.charAt(0) != '/') {
            input = "/" + input;
        }
        return input;
    }

    /**
     * Copies one asset to a file path in 1 KB chunks, replacing any existing file. Both streams
     * are closed on every path.
     */
    private static void copyAssetFile(Context context, String src, String dst) throws IOException {
        try (InputStream in = context.getAssets().open(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * The result of mkdirs is not checked; the isDirectory test afterwards decides success, so a
     * directory created at the same moment by another caller still passes.
     */
    private static void ensureDirectory(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Can't create directory, a file is in the way");
            }
        } else {
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        }
    }

    /**
     * Mirrors withLeadingSlash at the end of the string: "a" becomes "a/", and an empty string
     * throws StringIndexOutOfBoundsException.
     */
    private static String withTrailingSlash(String input) {
        if (input.charAt(input.length() - 1) != '/') {
            input += "/";
        }
        return input;
    }

    /**
     * Recursively copies an asset folder into the app's files directory under destPath and
     * returns that target path. If an IOException occurs, the copy stops there and
     * HealthMonitorException(7000, 7001) is thrown, as for an engine that fails to start.
     */
    public static String copyFromAssetManager(Context context, String sourcePath, String destPath) {
        // Example: a destPath of "models" gives the files directory plus "/models", which is both
        // the target folder and the return value.
        String outputDir = context.getFilesDir() + withLeadingSlash(destPath);
        try {
            File destinationDirectory = new File(outputDir);
            ensureDirectory(destinationDirectory);

            AssetManager assetManager = context.getAssets();
            // AssetManager.list gives a folder's entry names, or an empty array for a plain file.
            String[] files = assetManager.list(sourcePath);
            if (files == null) return outputDir;
            for (String file : files) {
                String fullName = withTrailingSlash(sourcePath) + file;
                String[] subfiles = assetManager.list(fullName);
                // A null listing returns at once, so entries after it in this folder are not
                // copied.
                if (subfiles == null) {
                    return outputDir;
                } else {
                    // An empty listing is taken to mean a file, which is copied to outputDir/file;
                    // a non-empty listing means a subfolder, handled by recursion. Example: entry
                    // "face" under "models" recurses with "models/face" as both source and
                    // destination.
                    if (subfiles.length == 0) {
                        copyAssetFile(context, fullName, withTrailingSlash(outputDir) + file);
                    } else {
                        // Recursing with destPath, not outputDir, because the files directory is
                        // prefixed again on entry.
                        copyFromAssetManager(context,
                                (withTrailingSlash(sourcePath) + file),
                                (withTrailingSlash(destPath) + file));
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here. A HealthMonitorException from a nested call passes
            // straight through, and files already written stay on disk.
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_INTERNAL_ERROR_1, e.getMessage());
        }
        return outputDir;
    }

    static public Integer doubleToInteger(Double d) {
        // Math.round rounds half up and the long is then narrowed: 2.5 gives 3, -2.5 gives -2, and
        // null stays null.
        return d != null ? (int) Math.round(d) : null;
    }

    static public Double integerToDouble(Integer i) {
        return i != null ? i.doubleValue() : null;
    }


    /**
     * A null orientation throws NullPointerException at the switch; every value not listed maps to
     * 0.
     */
    static public int resolveOrientation(CameraOrientation orientation) {
        switch (orientation) {
            case RIGHT_LEFT:
                return 180;
            case BOTTOM_TOP:
                return 90;
            case LEFT_RIGHT:
                return -1;
            default:
                return 0;
        }
    }

    static public RectF resolveRoi(int[] originalRoi, int imageWidth, int imageHeight, DeviceOrientation orientation) {
        final RectF originalRectRoi;

        if (originalRoi == null) {
            return null;
        }

        // The array is read as left, top, right, bottom; fewer than four entries throw
        // ArrayIndexOutOfBoundsException.
        originalRectRoi = new RectF(originalRoi[0], originalRoi[1], originalRoi[2], originalRoi[3]);
        // isEmpty is true when right <= left or bottom <= top, so zero-size or inverted boxes
        // yield null.
        if (originalRectRoi.isEmpty()) {
            return null;
        }

        final Matrix originalMatrixRoi;

        originalMatrixRoi = new Matrix();
        RectF roi;
        Matrix rotationMatrix;
        float landscapeRightX, landscapeRightY, moveX, moveY;
        final float landscapeLeftX, landscapeLeftY;

        roi = new RectF(originalRectRoi);
        switch (orientation) {
            case PORTRAIT_UPSIDE_DOWN:
                // Mirrors the box on both axes, a 180-degree turn within the image. In a 640x480
                // image, (100,50,200,150) becomes (440,330,540,430).
                moveX = imageWidth - originalRectRoi.width() - originalRectRoi.left;
                moveY = imageHeight - originalRectRoi.height() - originalRectRoi.top;
                roi.offsetTo(moveX, moveY);
                return roi;

            case LANDSCAPE_RIGHT:
                rotationMatrix = originalMatrixRoi;
                // Rotating the box 90 degrees about its own centre swaps its width and height; its
                // position is then replaced by offsetTo.
                rotationMatrix.setRotate(90f, roi.centerX(), roi.centerY());
                rotationMatrix.mapRect(roi);

                landscapeRightX = originalRectRoi.top;    //(1) top to left
                landscapeRightY = imageWidth - originalRectRoi.left
                        - originalRectRoi.width();   //(2) (imageWidth - originalRectRoi.left) to top
                // Example in a 640x480 image, box (100,50,300,150) of width 200 and height 100: x
                // = 50 and y = 640 - 100 - 200 = 340, giving (50,340,150,540) in a frame whose
                // width is the image height.
                roi.offsetTo(landscapeRightX, landscapeRightY);
                return roi;

            case LANDSCAPE_LEFT:
                rotationMatrix = originalMatrixRoi;
                rotationMatrix.setRotate(90f, roi.centerX(), roi.centerY());
                rotationMatrix.mapRect(roi);
                // With the same box: x = 480 - 50 - 100 = 330 and y = 100, giving
                // (330,100,430,300).
                landscapeLeftX = imageHeight
                        - originalRectRoi.top
                        - originalRectRoi.height();
                landscapeLeftY = originalRectRoi.left;
                roi.offsetTo(landscapeLeftX, landscapeLeftY);
                return roi;

            default:
                // Any other orientation gets the unmoved copy, and a null orientation throws
                // NullPointerException at the switch.
                return roi;
        }
    }
}
